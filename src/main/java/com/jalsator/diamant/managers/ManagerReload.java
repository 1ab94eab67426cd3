package com.jalsator.diamant.managers;

/**
 * Interface to use whenever a Manager should reload it's configuration, based on a possible
 * reload of platform configuration.
 */
public interface ManagerReload {

    /**
     * Reloads the configuration of the method's Manager based on possible changes in platform configuration
     * @return true if the reload of the configuration was successful, false if not
     */
    boolean reloadPlatformConfig();
}
