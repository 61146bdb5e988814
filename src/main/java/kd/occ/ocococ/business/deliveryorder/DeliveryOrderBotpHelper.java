/*
 * Recalculates the price, amount and total fields of a delivery order after conversion, writing
 * every result back onto the same bill. afterConvert reads the tax flag, the exchange rate and two
 * currencies from the header. It then runs setPrice, setDiscountAmount, setAmount, setCurAmount
 * and setActualPrice on each entry in that order, and each step reads fields written by the
 * earlier ones. setTotalAmount then adds the entry values into the header totals. The arithmetic
 * itself is done by AmountUtil; the methods here choose the fields and precisions.
 */
package kd.occ.ocococ.business.deliveryorder;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.occ.ocococ.common.util.AmountUtil;

public class DeliveryOrderBotpHelper {

	//单据精度
	protected static final int PRECISION = 4;

	//转换后公式计算
	public static DynamicObject afterConvert(DynamicObject bill) {
		//单据体
		DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
		// A bill with no entries is returned unchanged, so its header totals are not touched
		// either. When a currency is missing, its precisions fall back to PRECISION.
		if (entryentity == null || entryentity.size() <= 0) return bill;
		//价格、金额精度
		int pricePrecision = PRECISION, amtPrecision = PRECISION;
		// Local-currency amounts get their own scale. For example, with settlecurrency missing and
		// currency at amtprecision 2, prices and settlement amounts round to 4 places and
		// local-currency amounts round to 2.
		int curAmtPrecision = PRECISION;

		//单据上的公式属性
		//是否含税
		boolean hasTax = bill.getBoolean("istax");
		//汇率
		BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
		//精度
		DynamicObject currency = bill.getDynamicObject("settlecurrency");
		DynamicObject localCur = bill.getDynamicObject("currency");
		if (currency != null) {
			//结算币别单价、金额精度
			pricePrecision = currency.getInt("priceprecision");
			amtPrecision = currency.getInt("amtprecision");
		}
		if (localCur != null) {
			curAmtPrecision = localCur.getInt("amtprecision");
		}
		// The order matters: setAmount reads the discountamount written just before it,
		// setCurAmount reads taxamount and tax from setAmount, and setActualPrice reads price,
		// amount and taxamount from the earlier steps.
		for (DynamicObject billentry : entryentity) {
			//设置单价
			setPrice(billentry, hasTax, pricePrecision);
			//计算折扣金额
			setDiscountAmount(billentry);
			//计算金额
			setAmount(billentry, amtPrecision);
			//计算本币金额
			setCurAmount(billentry, exchangeRate, curAmtPrecision);
			//计算实际单价、实际含税单价
			setActualPrice(billentry, pricePrecision);
		}
		// Runs after every entry is recalculated, so the totals see the new values.
		setTotalAmount(entryentity, bill);

		return bill;
	}

	/**
	 * Each header total starts from its current value rather than zero, and entry values are added
	 * onto it. An entry field that is null is skipped, but the header fields must be non-null
	 * because add is called on them.
	 */
	public static void setTotalAmount(DynamicObjectCollection entryentity, DynamicObject bill) {
		//单据统计
		BigDecimal taxallamount = bill.getBigDecimal("taxallamount");
		BigDecimal totalamount = bill.getBigDecimal("totalamount");
		BigDecimal totaltaxamount = bill.getBigDecimal("totaltaxamount");
		BigDecimal curtotalallamount = bill.getBigDecimal("curtotalallamount");
		BigDecimal curtotalamount = bill.getBigDecimal("curtotalamount");
		BigDecimal curtotaltaxamount = bill.getBigDecimal("curtotaltaxamount");
		for (DynamicObject billentry : entryentity) {
			BigDecimal taxAmount = billentry.getBigDecimal("taxamount");
			if (taxAmount != null) {
				taxallamount = taxallamount.add(taxAmount);
			}
			BigDecimal amount = billentry.getBigDecimal("amount");
			if (amount != null) {
				totalamount = totalamount.add(amount);
			}
			BigDecimal tax = billentry.getBigDecimal("tax");
			if (tax != null) {
				totaltaxamount = totaltaxamount.add(tax);
			}
			BigDecimal curamount = billentry.getBigDecimal("curamount");
			if (curamount != null) {
				curtotalamount = curtotalamount.add(curamount);
			}
			BigDecimal curtaxamount = billentry.getBigDecimal("curtaxamount");
			if (curtaxamount != null) {
				curtotaltaxamount = curtotaltaxamount.add(curtaxamount);
			}
			BigDecimal curallamount = billentry.getBigDecimal("curallamount");
			if (curallamount != null) {
				curtotalallamount = curtotalallamount.add(curallamount);
			}
		}
		bill.set("taxallamount", taxallamount);
		bill.set("totalamount", totalamount);
		bill.set("totaltaxamount", totaltaxamount);
		bill.set("curtotalallamount", curtotalallamount);
		bill.set("curtotalamount", curtotalamount);
		bill.set("curtotaltaxamount", curtotaltaxamount);
	}

	/**
	 * The entered tax-inclusive price is the source. On a tax-inclusive bill the net price is
	 * derived from it and the entry tax rate; otherwise the same value is copied into price.
	 */
	public static void setPrice(DynamicObject billentry, boolean hasTax, int precision) {
		//单价、含税单价
		BigDecimal taxPrice = billentry.getBigDecimal("taxprice");
		if (hasTax) {
			//税率
			BigDecimal taxRate = billentry.getBigDecimal("taxrate");
			BigDecimal price = AmountUtil.calPriceByTaxPrice(taxPrice, taxRate, precision);
			billentry.set("price", price);
		} else {
			billentry.set("price", taxPrice);
		}
	}

	public static void setDiscountAmount(DynamicObject billentry) {
		//折扣方式
		String discountType = billentry.getString("discounttype");
		//含税单价
		BigDecimal taxPrice = billentry.getBigDecimal("taxprice");
		//数量
		BigDecimal qty = billentry.getBigDecimal("qty");
		//折扣（率）
		BigDecimal discountRate = billentry.getBigDecimal("discount");
		BigDecimal discountAmount = AmountUtil.calDiscountAmount(discountType, taxPrice, qty, discountRate);
		billentry.set("discountamount", discountAmount);
	}

	/**
	 * Tax is rounded to the settlement amount precision, and the net amount is derived from the
	 * tax-inclusive amount and that tax.
	 */
	public static void setAmount(DynamicObject billentry, int amtPrecision) {
		//数量、含税单价、折扣额
		BigDecimal qty = billentry.getBigDecimal("qty");
		BigDecimal taxPrice = billentry.getBigDecimal("taxprice");
		BigDecimal discountAmount = billentry.getBigDecimal("discountamount");
		//含税金额
		BigDecimal taxAmount = AmountUtil.calTaxAmount(qty, taxPrice, discountAmount);
		//税率
		BigDecimal taxRate = billentry.getBigDecimal("taxrate");
		//税款
		BigDecimal tax = AmountUtil.calTax(taxAmount, taxRate, amtPrecision);
		//金额
		BigDecimal amount = AmountUtil.calAmount(taxAmount, tax);
		billentry.set("taxamount", taxAmount);
		billentry.set("tax", tax);
		billentry.set("amount", amount);
	}

	/**
	 * The tax-inclusive amount and the tax are converted separately with the header rate. The
	 * local net amount is then derived from those two converted values, not converted directly.
	 */
	public static void setCurAmount(DynamicObject billentry, BigDecimal exchangeRate, int curAmtPrecision) {
		//含税金额
		BigDecimal taxAmount = billentry.getBigDecimal("taxamount");
		//本币含税金额
		BigDecimal curAllAmount = AmountUtil.calCurAllAmount(taxAmount, exchangeRate, curAmtPrecision);
		//税款
		BigDecimal tax = billentry.getBigDecimal("tax");
		//本位币税款
		BigDecimal curTaxAmount = AmountUtil.calCurTaxAmount(tax, exchangeRate, curAmtPrecision);

		//本位币金额
		BigDecimal curAmount = AmountUtil.calCurAmount(curAllAmount, curTaxAmount);
		billentry.set("curallamount", curAllAmount);
		billentry.set("curtaxamount", curTaxAmount);
		billentry.set("curamount", curAmount);
	}

	public static void setActualPrice(DynamicObject billentry, int pricePrecision) {
		BigDecimal discountRate = billentry.getBigDecimal("discount");
		// A null or zero discount makes the actual prices equal the listed ones; for example,
		// discount 0 copies price and taxprice unchanged. Otherwise both are derived from amount
		// and taxamount with qty at price precision.
		if (discountRate != null && AmountUtil.ZERO.compareTo(discountRate) != 0) {
			//数量
			BigDecimal qty = billentry.getBigDecimal("qty");
			//金额
			BigDecimal amount = billentry.getBigDecimal("amount");
			//实际单价
			BigDecimal actualPrice = AmountUtil.calActualPrice(amount, qty, pricePrecision);
			//含税金额
			BigDecimal taxAmount = billentry.getBigDecimal("taxamount");
			//实际含税单价 ==> taxamount
			BigDecimal actualTaxPrice = AmountUtil.calActualTaxPrice(taxAmount, qty, pricePrecision);
			billentry.set("actualprice", actualPrice);
			billentry.set("actualtaxprice", actualTaxPrice);
		} else {
			BigDecimal price = billentry.getBigDecimal("price");
			BigDecimal taxPrice = billentry.getBigDecimal("taxprice");
			billentry.set("actualprice", price);
			billentry.set("actualtaxprice", taxPrice);
		}
	}
}
