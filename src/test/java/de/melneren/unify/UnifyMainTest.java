package de.melneren.unify;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class UnifyMainTest {

	@Test
	public void wrongArgumentLogsUsage() {
		final List<String> messages = new ArrayList<String>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				messages.add(event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger(UnifyMain.class).addAppender(appender);
		UnifyMain.main(new String[] { "mac" });
		Logger.getLogger(UnifyMain.class).removeAppender(appender);
		assertEquals(Arrays.asList("Please run the application like this: 'java -jar unify.jar linux' or 'java -jar unify.jar windows'"), messages);
	}

}
