/*
 * One order row built from a tab-split line. Columns 0 to 7 are assigned by position in the order
 * the fields are declared, and any further columns are ignored.
 */
package com.telvevel.demo;

public class OrderDetail {
	public String orderNumber;
	public String userName;
	public String productName;
	public String productType;
	public String productImage;
	public String orderStatus;
	public String currentLocation;
	public String returnImage;
	
	public OrderDetail(String[] contents) {
		orderNumber = contents[0];
		userName = contents[1];
		productName = contents[2];
		productType = contents[3];
		productImage = contents[4];
		orderStatus = contents[5];
		currentLocation = contents[6];
		returnImage = contents[7];
	}
}
