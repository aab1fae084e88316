package com.ixdaro.web.spring.private_;

import com.ixdaro.web.core.api.IUrlBuilder;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.lang.NonNull;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.handler.MappedInterceptor;

/**
 * Static helper providing a way to create {@link MappedInterceptor}s that redirect requests to
 * appropriate resources.
 *
 * @see IUrlBuilder
 */
public class RedirectMappedInterceptor {
	/**
	 * Only static factory methods are offered, so instances are never created.
	 */
	private RedirectMappedInterceptor() {
	}

	/**
	 * Creates a {@link HandlerInterceptor} to redirect a request from one location to another.
	 *
	 * @param pathPatterns The path patterns to match.
	 * @param redirectLocation The location to redirect to.
	 * @param resource Flag enabling the rendering of the redirect request as a resource.
	 * @return The interceptor to apply.
	 */
	public static MappedInterceptor createRedirectInterceptor(
			final String[] pathPatterns,
			final String redirectLocation,
			final boolean resource) {
		// The interceptor applies only to requests matching the given path patterns.
		return new MappedInterceptor(
				pathPatterns,
				new HandlerInterceptor() {
					@Override
					public boolean preHandle(
							@NonNull HttpServletRequest request,
							@NonNull HttpServletResponse response,
							@NonNull Object handler)
							throws Exception {
						// The target is resolved against the full incoming request URL; the flag
						// is inverted because the builder's first argument has the opposite
						// meaning to "resource".
						response.sendRedirect(
								IUrlBuilder.url(
										!resource,
										request.getRequestURL().toString(),
										redirectLocation));
						// Returning false stops the handler chain, so the matched handler never
						// runs after the redirect has been sent.
						return false;
					}
				});
	}
}
