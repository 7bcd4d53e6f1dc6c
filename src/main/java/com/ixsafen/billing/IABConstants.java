package com.ixsafen.billing;

public class IABConstants
{
	// the Market's answer to a billing request, in the order of its numeric codes
	public enum ResponseCode
	{
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		public static ResponseCode valueOf( int index )
		{
			ResponseCode[] values = values();
			return index < 0 || index >= values.length ? RESULT_ERROR : values[index];
		}
	}


	// the state of an order, in the order of its numeric codes
	public enum PurchaseState
	{
		PURCHASED,
		CANCELED,
		REFUNDED;

		public static PurchaseState valueOf( int index )
		{
			PurchaseState[] values = values();
			return index < 0 || index >= values.length ? CANCELED : values[index];
		}
	}
}
