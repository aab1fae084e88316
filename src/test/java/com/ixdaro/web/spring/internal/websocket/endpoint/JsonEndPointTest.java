package com.ixdaro.web.spring.internal.websocket.endpoint;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.ixdaro.web.core.internal.rest.RestServiceUtils;

import org.junit.jupiter.api.Test;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

/** Partial frames of a websocket message are joined only up to the in-memory size limit. */
class JsonEndPointTest {

	@Test
	void closesASessionWhosePartialFramesNeverEnd() throws Exception {
		final WebSocketSession session = mock(WebSocketSession.class);
		when(session.getId()).thenReturn("s1");
		final JsonEndPoint endPoint = new JsonEndPoint();
		endPoint.afterConnectionEstablished(session);

		final String frame = "x".repeat(RestServiceUtils.MAX_SIZE_CODEC / 4);
		for (int i = 0; i < 5; ++i) {
			endPoint.handleTextMessage(session, new TextMessage(frame, false));
		}

		verify(session).close(CloseStatus.TOO_BIG_TO_PROCESS);
	}

}
