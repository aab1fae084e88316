package com.ixdaro.activepivot.server.sql.internal.rest;

/** Constants related to the BI adapter REST namespace and endpoints. */
public class BiAdapterNamespace {

  /** Tag used to identify the endpoints. */
  public static final String TAG = "BI Adapter REST API";

  /** Tag description used to document the endpoints. */
  public static final String TAG_DESCRIPTION = "Endpoints of the Atoti BI adapter.";

  /** Namespace version used to identify the endpoints. */
  public static final String VERSION = "1";

  /** Name of the BI Adapter namespace. */
  public static final String NAMESPACE = "ixdaro/bi-adapter";

  /** URL prefix of REST API endpoints exposed by the BI adapter. */
  public static final String REST_API_URL_PREFIX = "/" + NAMESPACE + "/rest/v" + VERSION;

  /**
   * The class only holds constants, so the private constructor keeps it from being instantiated.
   * REST_API_URL_PREFIX resolves to "/ixdaro/bi-adapter/rest/v1".
   */
  private BiAdapterNamespace() {
    // Prevent instantiation
  }
}
