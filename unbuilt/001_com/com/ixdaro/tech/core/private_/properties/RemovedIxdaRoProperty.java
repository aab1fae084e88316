package com.ixdaro.tech.core.private_.properties;

import static lombok.AccessLevel.PRIVATE;

import com.ixdaro.tech.core.api.properties.IxdaRoProperty;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

/** {@link ILegacyIxdaRoProperty} that has been removed and has no replacement key. */
@RequiredArgsConstructor(access = PRIVATE)
@FieldDefaults(makeFinal = true, level = PRIVATE)
public class RemovedIxdaRoProperty implements ILegacyIxdaRoProperty {

  /**
   * Plain strings rather than enum constants, since these keys no longer exist as
   * IxdaRoProperty; Set.of rejects duplicates at class load, so adding a key already listed
   * fails startup.
   */
  private static final Set<String> REMOVED_PROPERTY_KEYS =
      Set.of(
          "ixdaro.distribution.cube.throwOnDifferentMeasureNames",
          "ixdaro.contentService.nameGenerator.defaultSize",
          "ixdaro.collectible.query.type",
          "ixdaro.mmap.sampling.depth",
          "ixdaro.mmap.sampling.start",
          "ixdaro.mmap.sampling.percent",
          "ixdaro.mmap.tracking",
          "ixdaro.tech.observability.health.useOldHealthEventBehavior",
          "ixdaro.internal.copper.allowJoinMeasuresWithFastCopperJoin",
          "ixdaro.mdx.largeMdxSetOptimization",
          "ixdaro.msg.csv.reporting.maxAnomalies",
          "com.qfs.msg.csv.reporting.maxAnomalies",
          "ixdaro.apm.config.hide.properties.pattern",
          "ixdaro.apm.node.instance.name",
          "ixdaro.apm.enable.xmla.servlet.logging",
          "ixdaro.apm.consul.host",
          "ixdaro.apm.consul.port",
          "ixdaro.apm.activepivot.service.name",
          "ixdaro.apm.node.host",
          "ixdaro.apm.node.healthcheck.port",
          "ixdaro.apm.node.healthcheck.path",
          "ixdaro.apm.node.healthcheck.interval",
          "ixdaro.apm.node.healthcheck.timeout",
          "ixdaro.apm.node.healthcheck.deregister.time",
          "ixdaro.apm.feed.loading.cache.loaded.files.num.entries",
          "ixdaro.apm.feed.loading.message.handler.type",
          "ixdaro.apm.feed.loading.message.handler.webhook.url",
          "ixdaro.apm.feed.loading.message.handler.webhook.num.retries",
          "ixdaro.apm.feed.loading.message.handler.webhook.time.to.wait",
          "ixdaro.apm.jmx.thread.status.cache.timeout",
          "ixdaro.apm.enable.all.apmanager.statistics",
          "ixdaro.apm.node.starter.jmx.enabled",
          "ixdaro.apm.node.starter.logging.enabled",
          "ixdaro.test.internal.1",
          "ixdaro.mdx.plan.timeout",
          "ixdaro.copper.measure.niceDefaultName",
          "ixdaro.copper.measure.enforceName",
          "ixdaro.arrow.batchsize",
          "qfs.contentServer.ui",
          "qfs.server.namespace.parent",
          "PROVIDER_WITH_FILTER_HACK",
          "ixdaro.directquery.autoAdaptiveJit",
          "ixdaro.directquery.cubeFeedingTimeoutInSeconds",
          "ixdaro.directquery.remoteQueryTimeoutLimit",
          "com.ixdaro.directquery.cubeFeedingTimeoutInSeconds",
          "ixdaro.directquery.enableAutoVectorizer",
          "ixdaro.directquery.autoVectorizerDelimiter",
          "ixdaro.directquery.autoVectorizerThreshold",
          "ixdaro.directquery.subQueryLimit",
          "ixdaro.directquery.GetByKeyBehavior",
          "ixdaro.distribution.endpoint",
          "ixdaro.distribution.port",
          "ixdaro.distribution.endpoint.suffix",
          "ixdaro.distribution.endpoint.port",
          "ixdaro.directquery.snowflake.maxresultsetsize",
          "com.ixdaro.directquery.snowflake.maxresultsetsize",
          "ixdaro.mdx.result.aggresiveAxisPositionLimitCheck");

  /**
   * The removed key itself, looked up in the resolver and quoted in the warning.
   */
  @Getter String key;

  /**
   * Retrieve all the removed {@link IxdaRoProperty}.
   *
   * @return the {@link List} of removed {@link ILegacyIxdaRoProperty}.
   */
  public static List<? extends ILegacyIxdaRoProperty> values() {
    // Iteration order of Set.of is unspecified, so warnings for several removed keys may appear in
    // any order.
    return REMOVED_PROPERTY_KEYS.stream().map(RemovedIxdaRoProperty::new).toList();
  }

  @Override
  public String warningMessage() {
    return "IxdaRo Property '" + key + "' has been removed. Check the changelog to see what to do instead.";
  }

  /**
   * There is no corresponding {@link IxdaRoProperty} for this class.
   *
   * @throws UnsupportedOperationException as it has no corresponding {@link IxdaRoProperty}
   */
  @Override
  public IxdaRoProperty asProperty() {
    // Always throws; IxdaRoPropertyChecker only logs for these and never calls this method.
    throw new UnsupportedOperationException();
  }
}
