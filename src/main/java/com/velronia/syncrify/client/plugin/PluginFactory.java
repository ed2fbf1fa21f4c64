/*
 * Lazily created single factory that maps numeric plugin ids to new plugins: 1 SqlServerPlugin, 2
 * PrePostPlugin, 3 MySqlPlugin, 4 ExchangePlugin, 5 BareMetalPlugin. createPlugin builds a fresh
 * object on every call and returns null for any other id.
 */
package com.velronia.syncrify.client.plugin;

import com.velronia.syncrify.client.plugin.baremetal.BareMetalPlugin;
import com.velronia.syncrify.client.plugin.exchange.ExchangePlugin;
import com.velronia.syncrify.client.plugin.mysql.MySqlPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPlugin;

public class PluginFactory {

	private static PluginFactory instance = null;

	private PluginFactory() {

	}

	public static PluginFactory getInstance() {
		if (instance == null) {
			instance = new PluginFactory();
		}

		return instance;
	}

	public Plugin createPlugin(int pid) {

		if (pid == 1) {
			return new SqlServerPlugin();
		}
		else if (pid == 2) {
			return new PrePostPlugin();
		}
		else if (pid == 3) {
			return new MySqlPlugin();
		}
		else if (pid == 4) {
			return new ExchangePlugin();
		}
		else if (pid == 5) {
			return new BareMetalPlugin();
		}
		
		return null;
	}
}
