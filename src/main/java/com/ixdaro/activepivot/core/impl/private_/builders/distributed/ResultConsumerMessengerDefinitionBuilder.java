/*
 * Describes the messenger of a cluster definition through an immutable builder. Setting the
 * protocol path or choosing a plugin returns a new builder that carries the other values over. end
 * turns the current values into a MessengerDefinition, passes it to the result consumer and
 * returns whatever the consumer gives. Choosing a plugin goes through a
 * ResultConsumerPluginDescriptionBuilder whose finished plugin definition feeds a new messenger
 * builder, so the chain comes back here before end is called.
 */
package com.ixdaro.activepivot.core.impl.private_.builders.distributed;

import com.ixdaro.activepivot.core.impl.api.description.impl.MessengerDefinition;
import com.ixdaro.activepivot.core.impl.api.description.impl.PluginDefinition;
import com.ixdaro.activepivot.core.impl.private_.builders.ResultConsumerPluginDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.IMessengerDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IPluginDefinition;
import com.ixdaro.activepivot.core.intf.api.description.builder.IPluginDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.distributed.IClusterDefinitionBuilder;

import java.util.function.Function;

final class ResultConsumerMessengerDefinitionBuilder<ParentT>
    implements IClusterDefinitionBuilder.IMessengerDescriptionBuilder<ParentT>, IClusterDefinitionBuilder.IBuildableMessengerDescriptionBuilder<ParentT> {

  //@formatter:off
  protected static final IPluginDefinition DEFAULT_PLUGIN_DEFINITION =
      new PluginDefinition(
          "NETTY"
      );
  //@formatter:on

  protected final Function<IMessengerDefinition, ParentT> resultConsumer;

  protected final String protocolPath;

  protected final IPluginDefinition pluginDefinition;

  /**
   * Defaults to a bundled protocol file path and the default plugin definition.
   */
  public ResultConsumerMessengerDefinitionBuilder(
      final Function<IMessengerDefinition, ParentT> resultConsumer) {
    this(
        resultConsumer,
        "jgroups-protocols/protocol-udp.xml",
        DEFAULT_PLUGIN_DEFINITION
    );
  }

  public ResultConsumerMessengerDefinitionBuilder(
      final Function<IMessengerDefinition, ParentT> resultConsumer,
      final String protocolPath, final IPluginDefinition definition) {
    this.resultConsumer = resultConsumer;
    this.protocolPath = protocolPath;
    this.pluginDefinition = definition;
  }

  @Override
  public IClusterDefinitionBuilder.IBuildableMessengerDescriptionBuilder<ParentT> withProtocolPath(final String newPath) {
    return new ResultConsumerMessengerDefinitionBuilder<>(this.resultConsumer, newPath, this.pluginDefinition);
  }

  /**
   * Only the plugin key and properties go into the constructor. The protocol path is set on the
   * result afterwards.
   */
  protected IMessengerDefinition toDescription() {
    final IMessengerDefinition result =
        new MessengerDefinition(
            this.pluginDefinition.getPluginKey(),
            this.pluginDefinition.getProperties()
        );
    result.setProtocolPath(this.protocolPath);
    return result;
  }

  @Override
  public ParentT end() {
    return this.resultConsumer.apply(this.toDescription());
  }

  @Override
  public IPluginDescriptionBuilder.PluginDescriptionBuilderWithKey<IClusterDefinitionBuilder.IBuildableMessengerDescriptionBuilder<ParentT>> withKey(final String key) {
    // The lambda keeps this builder's consumer and protocol path and replaces only the plugin
    // definition, so a protocol path set before a plugin is chosen survives the switch.
    return new ResultConsumerPluginDescriptionBuilder<IClusterDefinitionBuilder.IBuildableMessengerDescriptionBuilder<ParentT>>(
        d -> new ResultConsumerMessengerDefinitionBuilder<>(
            this.resultConsumer, this.protocolPath, d
        )
    ).withKey(key);
  }

  @Override
  public IPluginDescriptionBuilder.PluginDescriptionBuilderWithKey<IClusterDefinitionBuilder.IBuildableMessengerDescriptionBuilder<ParentT>> withLocalMessenger() {
    // Shortcut for withKey with a fixed key; any further plugin settings go through the returned
    // builder.
    return this.withKey("LOCAL");
  }

  @Override
  public IPluginDescriptionBuilder.PluginDescriptionBuilderWithKey<IClusterDefinitionBuilder.IBuildableMessengerDescriptionBuilder<ParentT>> withNettyMessenger() {
    return this.withKey("NETTY");
  }
}
