/*
 * Checks that the webapp posts the number of live streams in use as object messages on the
 * imux.inUseStreams queue. Messages come on start, when a live source is added or stopped, and
 * when the webapp closes. Starting and stopping an archive-only source posts nothing.
 */
package net.sourceforge.midevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import net.sourceforge.midevio.service.SourceService;
import net.sourceforge.midevio.vo.Source;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;

class JmsInUseStreamsTest {

	static Object next(MessageConsumer consumer) throws Exception {
		// Waits up to 15 s and returns null on timeout, so a missing message fails the assertion
		// instead of hanging.
		ObjectMessage message = (ObjectMessage) consumer.receive(15000);
		return message == null ? null : message.getObject();
	}

	@Test
	void countOfLiveStreamsIsSentOnRefreshStartStopAndClose() throws Exception {
		String url = Webapp.cameraUrl("/jms");
		Source live = Webapp.source(url, 320, 240, 300);
		Source archived = Webapp.source(url, 176, 144, 300);
		archived.setArchive(true);
		// the test's connection keeps the in-VM broker up while the webapp closes
		Connection connection = new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false&broker.useJmx=false").createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = session.createConsumer(session.createQueue("imux.inUseStreams"));
			try (Webapp app = new Webapp()) {
				// The count posted on start is 0 because no source is configured.
				assertEquals(0, next(consumer));
				SourceService service = app.bean("source.service");
				service.addSource(live);
				assertEquals(1, next(consumer));
				service.getSource(archived);
				File file = Webapp.archiveFile(archived, archived.getId());
				Webapp.waitFor("archive", 10000, () -> file.length() > 1000);
				service.stopSource(archived);
				// No message within 2 s means neither starting nor stopping the archive-only
				// source posted a count.
				assertNull(consumer.receive(2000));
				service.stopSource(live);
				assertEquals(0, next(consumer));
				// Re-adding the stopped live source posts 1 again.
				service.addSource(live);
				assertEquals(1, next(consumer));
			}
			// Closing the webapp posts a final 0, received after close because the test's
			// connection keeps the broker running.
			assertEquals(0, next(consumer));
		} finally {
			connection.close();
		}
	}

}
