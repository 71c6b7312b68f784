// Stand-in for the Paper server API: a plug-in's bootstrapper, run before the plug-in is built.
package io.papermc.paper.plugin.bootstrap;

public interface PluginBootstrap {
    void bootstrap(BootstrapContext context);
}
