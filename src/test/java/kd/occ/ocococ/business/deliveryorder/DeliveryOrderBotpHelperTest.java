/*
 * Checks the amounts that DeliveryOrderBotpHelper.afterConvert fills on a converted delivery
 * order, comparing each value's plain string so that the decimal scale is asserted as well as the
 * value.
 */
package kd.occ.ocococ.business.deliveryorder;

import static kd.occ.ocococ.business.TestBills.bill;
import static kd.occ.ocococ.business.TestBills.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

public class DeliveryOrderBotpHelperTest {

	private static final String ROW_FIGURES = "price,discountamount,taxamount,tax,amount,curallamount,curtaxamount,curamount,actualprice,actualtaxprice";

	//含税：折扣率 A、单位折扣额 B、无折扣三行，汇率 2，单价与金额精度 2
	@Test
	public void afterConvertComputesRowsAndTotals() {
		DynamicObject order = bill("ocococ_deliveryorder", "istax", true, "exchangerate", 2,
				"settlecurrency", bill("bd_currency", "priceprecision", 2, "amtprecision", 2),
				"currency", bill("bd_currency", "amtprecision", 2));
		// With tax, discount type A is a percentage: price 113 / 1.13 = 100.00, discount 113 × 2 ×
		// 10% = 22.6, tax-inclusive amount 226 − 22.6 = 203.4, net 203.4 / 1.13 = 180.00, tax
		// 23.40, local amounts ×2 = 406.80/360.00/46.80, actual prices 180 / 2 = 90.00 and 203.4 /
		// 2 = 101.70.
		DynamicObject rateRow = row(order, "entryentity", "qty", 2, "taxprice", 113, "taxrate", 13, "discounttype", "A", "discount", 10);
		// Type B is a per-unit amount: discount 1 × 3 = 3, amount 30 − 3 = 27, and with rate 0 the
		// net also stays 27.00 and the actual price is 9.00.
		DynamicObject unitRow = row(order, "entryentity", "qty", 3, "taxprice", 10, "taxrate", 0, "discounttype", "B", "discount", 1);
		DynamicObject plainRow = row(order, "entryentity", "qty", 1, "taxprice", 56.5, "taxrate", 13);

		DeliveryOrderBotpHelper.afterConvert(order);

		assertEquals("100.00,22.6,203.4,23.40,180.00,406.80,46.80,360.00,90.00,101.70", figures(rateRow, ROW_FIGURES));
		assertEquals("10.00,3,27,0.00,27.00,54.00,0.00,54.00,9.00,9.00", figures(unitRow, ROW_FIGURES));
		assertEquals("50.00,0,56.5,6.50,50.00,113.00,13.00,100.00,50.00,56.5", figures(plainRow, ROW_FIGURES));
		// Totals are the row sums: 203.4 + 27 + 56.5 = 286.9, 180 + 27 + 50 = 257.00, tax 23.40 +
		// 0 + 6.50 = 29.90, and the local totals are each doubled by the exchange rate.
		assertEquals("286.9,257.00,29.90,573.80,514.00,59.80", figures(order,
				"taxallamount,totalamount,totaltaxamount,curtotalallamount,curtotalamount,curtotaltaxamount"));
	}

	//不含税：单价即含税单价；无币别时按精度 4
	@Test
	public void afterConvertWithoutTaxKeepsTaxPrice() {
		DynamicObject order = bill("ocococ_deliveryorder", "istax", false);
		DynamicObject entry = row(order, "entryentity", "qty", 1, "taxprice", 113, "taxrate", 13);

		DeliveryOrderBotpHelper.afterConvert(order);

		// The price keeps 113 unrounded, while tax and amount come out at four decimals because
		// there is no currency to take a precision from.
		assertEquals("113,13.0000,100.0000", figures(entry, "price,tax,amount"));
	}

	private static String figures(DynamicObject obj, String names) {
		// toPlainString avoids exponent notation, so the expected strings compare both digits and
		// scale, and "100.00" would not match "100".
		return Stream.of(names.split(",")).map(name -> obj.getBigDecimal(name).toPlainString()).collect(Collectors.joining(","));
	}
}
