// Stand-in for the plugin framework (not served by any registry): the host that creates classes with its own parts.
package com.atlassian.plugin.hostcontainer;

public interface HostContainer {
    <T> T create(Class<T> type) throws InstantiationException, IllegalAccessException;
}
