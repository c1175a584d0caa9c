#!/usr/bin/python3
# Stand-in for an RTSP camera, for development and tests only (not part of the application):
# GStreamer's RTSP server streaming a live H.264 test pattern at rtsp://127.0.0.1:<port>/cam.
# Needs Debian's GStreamer packages (stubs/install-rtsp-camera.sh); run with /usr/bin/python3.
import sys
import gi
gi.require_version("Gst", "1.0")
gi.require_version("GstRtspServer", "1.0")
from gi.repository import GLib, Gst, GstRtspServer

Gst.init(None)
server = GstRtspServer.RTSPServer()
server.set_address("127.0.0.1")
server.set_service(sys.argv[1] if len(sys.argv) > 1 else "8554")
factory = GstRtspServer.RTSPMediaFactory()
factory.set_launch("( videotestsrc is-live=true ! video/x-raw,format=I420,width=320,height=240,framerate=5/1"
                   " ! x264enc tune=zerolatency speed-preset=ultrafast key-int-max=10 ! rtph264pay name=pay0 config-interval=1 )")
factory.set_shared(True)
server.get_mount_points().add_factory("/cam", factory)
server.attach(None)
print("RTSP camera at rtsp://127.0.0.1:%s/cam" % server.get_service(), flush=True)
GLib.MainLoop().run()
