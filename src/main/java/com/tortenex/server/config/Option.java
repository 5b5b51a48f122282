package com.tortenex.server.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A key and value pair stored in the configuration, such as a custom property or an init parameter.
 */
@XmlRootElement(name = "option")
@XmlAccessorType(XmlAccessType.FIELD)
public class Option {
	@XmlElement(name = "key", required = true)
	private String m_key;

	@XmlElement(name = "value", required = true)
	private String m_value;

	public Option() {
	}

	public Option(String key, String value) {
		m_key = key;
		m_value = value;
	}

	public String getKey() {
		return m_key;
	}

	public String getValue() {
		return m_value;
	}

	/**
	 * Turns a map into options, in the map's iteration order. A null map gives an empty list.
	 */
	public static List<Option> toList(Map<String, String> map) {
		List<Option> options = new ArrayList<Option>();
		if (map != null) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				options.add(new Option(entry.getKey(), entry.getValue()));
			}
		}
		return options;
	}

	/**
	 * Turns options into a map that keeps their order. A null list gives an empty map.
	 */
	public static Map<String, String> toMap(List<Option> options) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (options != null) {
			for (Option option : options) {
				map.put(option.getKey(), option.getValue());
			}
		}
		return map;
	}
}
