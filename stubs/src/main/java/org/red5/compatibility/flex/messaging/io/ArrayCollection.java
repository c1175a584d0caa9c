// Stand-in for Red5: not the real Red5 class.
package org.red5.compatibility.flex.messaging.io;

import java.util.ArrayList;

public class ArrayCollection<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

}
