/*
 * Builds Spring Boot FilterRegistrationBean instances for servlet filters. The shorter overloads
 * fill in a default order and a REQUEST-only dispatcher type, then delegate to the three-argument
 * overload.
 */
package com.elverel.sitesaml.webapp.util;

import java.util.EnumSet;
import java.util.UUID;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;

import org.springframework.boot.web.servlet.FilterRegistrationBean;

public class SpringBootUtils {

	/**
	 * Lower order values run first, so Integer.MAX_VALUE places a default-ordered filter after
	 * every filter with a smaller order.
	 */
	private static final int DEFAULT_ORDER = Integer.MAX_VALUE;

	/**
	 * With REQUEST only, the filter is skipped on forward, include, error and async dispatches.
	 */
	private static final EnumSet<DispatcherType> DEFAULT_DISPATCHER_TYPE = EnumSet.of(DispatcherType.REQUEST);

	public static <T extends Filter> FilterRegistrationBean<T> filterRegistration(T filter) {
		return filterRegistration(filter, DEFAULT_ORDER);
	}

	public static <T extends Filter> FilterRegistrationBean<T> filterRegistration(T filter, int order) {
		return filterRegistration(filter, order, DEFAULT_DISPATCHER_TYPE);
	}

	public static <T extends Filter> FilterRegistrationBean<T> filterRegistration(T filter, int order, EnumSet<DispatcherType> dispatcherTypes) {
		// The random UUID suffix gives each registration a distinct name, so two instances of the
		// same filter class can be registered without their names colliding.
		String filterName = filter.getClass().getName() + "-" + UUID.randomUUID().toString();

		FilterRegistrationBean<T> registration = new FilterRegistrationBean<>();
		registration.setFilter(filter);
		registration.setOrder(order);
		registration.setName(filterName);
		registration.setDispatcherTypes(dispatcherTypes);

		return registration;
	}
}
