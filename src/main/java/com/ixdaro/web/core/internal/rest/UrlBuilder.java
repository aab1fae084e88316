/*
 * Builds URL strings by collecting path segments in order and joining them with slashes. Each
 * top-level call on UrlBuilder starts a fresh Builder, so separate chains never share parts.
 * Within one chain every step mutates that same Builder and returns it, so segments appear in call
 * order. A later build() or toString() also sees anything appended after an earlier build().
 */
package com.ixdaro.web.core.internal.rest;

import com.ixdaro.web.core.api.IUrlBuilder;
import com.ixdaro.web.core.api.IUrlBuilder.IBuildable;
import com.ixdaro.web.core.api.IUrlBuilder.IBuildableApi;
import com.ixdaro.web.core.api.IUrlBuilder.IBuildablePrefix;
import com.ixdaro.web.core.api.IUrlBuilder.IBuildableService;
import com.ixdaro.web.core.api.IUrlBuilder.IBuildableWithPath;
import com.ixdaro.web.core.api.IUrlBuilder.IBuildableWithVersion;
import com.ixdaro.web.core.api.IUrlBuilder.IBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Default implementation for the REST url builder.
 */
public class UrlBuilder implements IBuilder {

	@Override
	public IBuildablePrefix withHost(String host) {
		// The host becomes the first part, with no leading "/" seeded, unlike the hostless entry
		// points.
		return new Builder().withPrefix(host);
	}

	@Override
	public IBuildablePrefix withPrefix(String... path) {
		return createHostlessBuilder().withPrefix(path);
	}

	@Override
	public IBuildableService forService(String service) {
		return createHostlessBuilder().forService(service);
	}

	@Override
	public IBuildableApi asRestUrl() {
		return createHostlessBuilder().asRestUrl();
	}

	@Override
	public IBuildableApi asWsUrl() {
		return createHostlessBuilder().asWsUrl();
	}

	@Override
	public IBuildableWithVersion withVersion(String version) {
		return createHostlessBuilder().withVersion(version);
	}

	@Override
	public IBuildableWithPath addPath(String... path) {
		return createHostlessBuilder().addPath(path);
	}

	/**
	 * Seeds a "/" part so that a URL without a host is joined as rooted, before normalization.
	 */
	protected IBuildablePrefix createHostlessBuilder() {
		return new Builder().withPrefix("/");
	}


	/**
	 * Default implementation of the builder.
	 */
	protected static class Builder implements IBuildablePrefix {

		protected boolean trailingSlash = false;
		/**
		 * Each call adds one array, and each element of that array later becomes its own segment;
		 * an empty array contributes nothing.
		 */
		protected List<String[]> parts = new ArrayList<>();

		@Override
		public IBuildablePrefix withPrefix(String... path) {
			this.parts.add(path);
			return this;
		}

		@Override
		public IBuildableService forService(String service) {
			this.parts.add(new String[] {service});
			return this;
		}

		@Override
		public IBuildableApi asRestUrl() {
			this.parts.add(new String[] {"rest"});
			return this;
		}

		@Override
		public IBuildableApi asWsUrl() {
			this.parts.add(new String[] {"ws"});
			return this;
		}

		@Override
		public IBuildableWithVersion withVersion(String version) {
			// A version of "8" is stored as the segment "v8".
			this.parts.add(new String[] {"v" + version});
			return this;
		}

		@Override
		public IBuildableWithPath addPath(String... path) {
			this.parts.add(path);
			return this;
		}

		@Override
		public IBuildable withTrailingSlash() {
			this.trailingSlash = true;
			return this;
		}

		@Override
		public String build() {
			// For parts ["/"], ["pivot"], ["rest"], ["v8"] the join gives "//pivot/rest/v8", so
			// the doubled slash from the seeded root is left for normalization to handle.
			var url = parts.stream()
					.flatMap(Stream::of)
					.collect(Collectors.joining("/", "", trailingSlash ? "/" : ""));
			return IUrlBuilder.normalizeUrl(url, trailingSlash);
		}

		@Override
		public String toString() {
			// This calls build(), which only reads parts, so printing a builder does not change
			// the URL it produces.
			return getClass().getSimpleName() + "(" + build() + ")";
		}
	}
}
