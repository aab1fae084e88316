package com.ixdaro.atoti.server.base.private_.session;

import com.ixdaro.atoti.application.internal.ICoreSession;

/**
 * The session of the server application, whose application context is built from the Spring
 * sources of the installed plugins.
 */
public interface IApplicationSession extends ICoreSession {}
