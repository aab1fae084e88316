package com.ixdaro.web.core.api;

import com.ixdaro.web.core.internal.rest.UrlBuilder;
import com.ixdaro.web.core.private_.UrlUtils;

/**
 * The nested interfaces form a staged builder: each method returns a narrower interface, so calls
 * can be chained only in the order host, prefix, service, REST or WS pattern, version, path,
 * trailing slash, build. Any later stage can call build() directly.
 */
public interface IUrlBuilder {

    /**
     * Creates a builder for an URL.
     *
     * @return builder for an URL
     */
    public static IUrlBuilder.IBuilder create() {
        // Each call returns a new builder, so builders are never shared.
        return new UrlBuilder();
    }

    /**
     * Creates an URL from a list of paths.
     *
     * @param pathElements path elements
     * @return URL built
     */
    public static String url(final String... pathElements) {
        // Same as url(false, pathElements): the result has no trailing slash.
        return UrlUtils.url(false, pathElements);
    }

    /**
     * Creates a URL from a list of paths, with an optional trailing slash.
     *
     * @param addTrailingSlash whether to add a trailing slash
     * @param pathElements paths
     * @return a well formatted URL
     */
    public static String url(final boolean addTrailingSlash, final String... pathElements) {
        return UrlUtils.url(addTrailingSlash, pathElements);
    }

    /**
     * Creates a well-formatted URL by eliminating duplicated slashes.
     *
     * @param url               string to format
     * @param withTrailingSlash whether the URL should end with a slash
     * @return formatted URL string
     */
    public static String normalizeUrl(final String url, final boolean withTrailingSlash) {
        // Delegates entirely to UrlUtils; the caller chooses whether the result ends with a slash.
        return UrlUtils.normalizeUrl(url, withTrailingSlash);
    }

    /**
     * Allows to build the URL.
     */
    interface IBuildable {

        /**
         * Builds the URL.
         *
         * @return URL
         */
        String build();

    }

    /**
     * Allows to add the trailing slash.
     */
    interface IWithSlashOption {

        /**
         * Adds the trailing slash.
         *
         * @return the builder
         */
        IUrlBuilder.IBuildable withTrailingSlash();

    }

    /**
     * Allows to add the trailing slash, the later paths or to build the URL.
     */
    interface IBuildableWithPath extends IForPath, IWithSlashOption, IBuildable {
    }

    /**
     * Allows to add the version.
     */
    interface IForVersion {

        /**
         * Adds the given version to the URL.
         *
         * @param version version to add
         * @return the builder
         */
        IUrlBuilder.IBuildableWithVersion withVersion(String version);

    }

    /**
     * Allows to add the trailing slash, the later paths or to build the URL.
     */
    interface IBuildableWithVersion extends IForPath, IBuildableWithPath {
    }

    /**
     * Allows to add the service, subsequent steps or to build the URL.
     */
    interface IForService {

        /**
         * Adds the given service the URL.
         *
         * @param service service to append to the URL
         * @return the builder
         */
        IUrlBuilder.IBuildableService forService(final String service);

    }

    /**
     * Allows to add the api version, subsequent steps or to build the URL.
     */
    interface IBuildableService extends IWebApi, IBuildableApi {
    }

    /**
     * Allows to choose the REST or WS URL pattern.
     */
    interface IWebApi {

        /**
         * Set the URL pattern as REST.
         *
         * @return the builder
         */
        IUrlBuilder.IBuildableApi asRestUrl();

        /**
         * Set the URL pattern as WS.
         *
         * @return the builder
         */
        IUrlBuilder.IBuildableApi asWsUrl();

    }

    /**
     * Allows to add the api version, subsequent steps or to build the URL.
     */
    interface IBuildableApi extends IForVersion, IBuildableWithVersion {
    }

    /**
     * Allows to add a prefix or to build the URL.
     */
    interface IBuildablePrefix extends IForPrefix, IForService, IBuildableService {
    }

    /**
     * Allows to add a prefix.
     */
    interface IForPrefix {

        /**
         * Adds prefixes after the host from the given prefix.
         *
         * @param prefixes prefixes to add. Starts and ends may contain slashes.
         * @return the builder
         */
        IUrlBuilder.IBuildablePrefix withPrefix(final String... prefixes);

    }

    /**
     * Allows to add a host.
     */
    interface IForHost {

        /**
         * Adds the given host to the URL.
         *
         * @param host the host to add
         * @return the builder
         */
        IUrlBuilder.IBuildablePrefix withHost(final String host);

    }

    /**
     * Allows to add paths.
     */
    interface IForPath {

        /**
         * Adds the given paths to the URL.
         *
         * @param path paths to add. Starts and ends may contain slashes.
         * @return the builder
         */
        IUrlBuilder.IBuildableWithPath addPath(final String... path);

    }

    /**
     * Builder for URL.
     */
    interface IBuilder extends IForHost, IForPrefix, IForService, IWebApi, IForVersion, IForPath {
    }

}
