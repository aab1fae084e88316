package com.ixdaro.web.spring.internal.config;

import static org.mockito.Mockito.mock;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ixdaro.web.spring.api.jwt.IJwtService;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/** The versions service lists the REST services of the context. */
class VersionsRestServiceControllerTest {

	@Test
	void theVersionsServiceAnswersWithTheServerVersionAndTheRestServicesOfTheContext() throws Exception {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
			// The JWT service is registered before refresh, so the JWT REST configuration can be
			// built from it.
			context.registerBean(IJwtService.class, () -> mock(IJwtService.class));
			context.register(VersionServicesConfig.class, JwtRestServiceConfig.class);
			context.refresh();
			// The standalone setup serves only this controller, without the context's web
			// configuration.
			final MockMvc mvc = MockMvcBuilders.standaloneSetup(context.getBean(VersionsRestServiceController.class)).build();

			// With includeRevision=true, each API version also carries its revision. The expected
			// values come from the configurations registered above.
			mvc.perform(get("/versions/rest").param("includeRevision", "true"))
					.andExpect(status().isOk())
					.andExpect(jsonPath("$.serverVersion").value("6.1.16"))
					.andExpect(jsonPath("$.apis['ixdaro/jwt'].versions[0].id").value("3"))
					.andExpect(jsonPath("$.apis['ixdaro/jwt'].versions[0].restPath").value("/ixdaro/jwt/rest/v3"))
					.andExpect(jsonPath("$.apis['ixdaro/jwt'].versions[0].revision").value(1));
		}
	}
}
