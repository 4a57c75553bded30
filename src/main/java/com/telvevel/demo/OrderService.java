/*
 * Answers demo order queries from the in-memory rows that Demo loads, matching on values already
 * collected in the conversation rather than on the parameter values. getOrderInfo picks a lookup
 * from which parameter names are present, then getUserOrder or getUserOrderShipment scans
 * Demo.orderDetailList for rows whose product_name, product_type or order_no matches the collected
 * values. Each lookup returns a map of result fields, or null when nothing matches, and the
 * dispatcher also returns null for any other command or parameter set.
 */
package com.telvevel.demo;

import com.telvevel.data.AttributeResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class OrderService {

	public Map<String, Object> getOrderInfo(String functionCommand,
			Map<String, Object> parameters,
			Map<String, List<AttributeResult>> conversationVariables) {
		System.out.println("parameters " + parameters);
		// Only the parameter key names are checked, never their values. Example: the keys {userId}
		// list orders, while {orderNo} or {userId, productName} fetch one order's shipment
		// details.
		if (functionCommand.contains("getUserOrder") && parameters != null && !parameters.isEmpty()) {
			if (parameters.size() == 1 && parameters.keySet().contains("userId")) {
				// get order list
				return getUserOrder(conversationVariables);
				
			} else if (parameters.size() == 1 && parameters.keySet().contains("orderNo")) {
				// get order shipment info
				return getUserOrderShipment(conversationVariables);
			} else if (parameters.size() == 2 && parameters.keySet().contains("userId") 
					&& parameters.keySet().contains("productName")) {
				return getUserOrderShipment(conversationVariables);
			}
		}
		
		return null;
	}
	
	
	
	/**
	 * product_name takes priority over product_type. When product_name is present only the first
	 * matching order is kept; when product_type is used, every matching order's name is added and
	 * product_type ends as the last match's type, so two orders of type shoes give a product_count
	 * of 2.
	 */
	private Map<String, Object> getUserOrder(Map<String, List<AttributeResult>> conversationVariables) {
		ArrayList<String> product_names = new ArrayList<String>();
		String product_type = "";
		List<AttributeResult> attributeResults = null;
		if ((attributeResults = conversationVariables.get("product_name")) != null) {
			HashSet<String> values = new HashSet<String>();
			for (AttributeResult attributeResult : attributeResults) {
				// Each collected value is cast to String, so a value of another type throws
				// ClassCastException.
				values.add((String)attributeResult.getValue());
			}
			
			for (OrderDetail orderDetail : Demo.orderDetailList) {
				if (values.contains(orderDetail.productName)) {
					product_names.add(orderDetail.productName);
					product_type = orderDetail.productType;
					break;
				}
			}
			
		} else if ((attributeResults = conversationVariables.get("product_type")) != null) {
			HashSet<String> values = new HashSet<String>();
			for (AttributeResult attributeResult : attributeResults) {
				values.add((String)attributeResult.getValue());
			}
			
			for (OrderDetail orderDetail : Demo.orderDetailList) {
				if (values.contains(orderDetail.productType)) {
					product_names.add(orderDetail.productName);
					product_type = orderDetail.productType;
				}
			}
			
		}
		
		int product_count = 0;
		// An empty name list, which includes the case where neither variable was collected,
		// returns null rather than a map with a count of zero.
		if ((product_count = product_names.size()) != 0) {
			Map<String, Object> result = new HashMap<String, Object>();
            result.put("product_count", product_count);
            result.put("product_name", product_names);
			result.put("product_type", product_type);
			return result;
		}
		
		return null;
	}
	
	/**
	 * Finds the first row whose product name is among the collected product_name values; order_no
	 * is checked only when product_name is absent, not when it is present but matches nothing.
	 */
	private Map<String, Object> getUserOrderShipment(Map<String, List<AttributeResult>> conversationVariables) {
		
		OrderDetail foundOrderDetail = null;
		
		List<AttributeResult> attributeResults = null;
		if ((attributeResults = conversationVariables.get("product_name")) != null) {
			HashSet<String> values = new HashSet<String>();
			for (AttributeResult attributeResult : attributeResults) {
				values.add((String)attributeResult.getValue());
			}
			
			for (OrderDetail orderDetail : Demo.orderDetailList) {
				if (values.contains(orderDetail.productName)) {
					foundOrderDetail = orderDetail;
					break;
				}
			}
		} else if ((attributeResults = conversationVariables.get("order_no")) != null) {
			HashSet<String> values = new HashSet<String>();
			for (AttributeResult attributeResult : attributeResults) {
				values.add((String)attributeResult.getValue());
			}
			
			for (OrderDetail orderDetail : Demo.orderDetailList) {
				if (values.contains(orderDetail.orderNumber)) {
					foundOrderDetail = orderDetail;
					break;
				}
			}
		}
		
		// The result carries only the shipment fields and the order number, not the product name
		// or type.
		if (foundOrderDetail != null) {
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("order_no", foundOrderDetail.orderNumber);
			result.put("product_image", foundOrderDetail.productImage);
			result.put("order_status", foundOrderDetail.orderStatus);
			result.put("current_location", foundOrderDetail.currentLocation);
			result.put("return_image", foundOrderDetail.returnImage);
			return result;
		}
		
		return null;
	}
}
