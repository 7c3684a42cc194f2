package com.brarovia.sqlshark.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The settings of one external data sink of ext_datasinks.properties.
 */
final class DataSinkConfig {
	final Properties properties = new Properties();
	/**
	 * Upper-cased FILTER_SRV values
	 */
	final List filters = new ArrayList();
}
