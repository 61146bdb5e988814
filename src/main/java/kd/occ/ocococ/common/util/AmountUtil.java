/*
 * Bill-line money formulas in BigDecimal whose results feed one another: discount amount,
 * tax-inclusive amount, tax, amount, then local-currency figures and unit prices. Only the methods
 * taking a precision round, and they round half up; the rest keep the scale their operands give.
 */
package kd.occ.ocococ.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * @description 单据金额计算工具类
 * 税率为百分数（13 即 13%），空值按 0 计算，传入精度时四舍五入到该精度
 */
public class AmountUtil {

	public static final BigDecimal ZERO = BigDecimal.ZERO;

	private static final BigDecimal HUNDRED = new BigDecimal(100);

	//单价 = 含税单价 / (1 + 税率/100)
	public static BigDecimal calPriceByTaxPrice(BigDecimal taxPrice, BigDecimal taxRate, int precision) {
		// Multiplying by 100 first keeps the percent rate exact: 113.00 at a rate of 13 gives
		// 11300.00 / 113 = 100.00 at precision 2.
		return nvl(taxPrice).multiply(HUNDRED).divide(HUNDRED.add(nvl(taxRate)), precision, RoundingMode.HALF_UP);
	}

	//折扣额：A 折扣率(%) = 含税单价 × 数量 × 折扣 / 100；B 单位折扣额 = 折扣 × 数量；其他为 0
	public static BigDecimal calDiscountAmount(String discountType, BigDecimal taxPrice, BigDecimal qty, BigDecimal discount) {
		if ("A".equals(discountType)) {
			// Dividing by 100 always terminates, so no scale is needed: 113.00 × 2 × 10 / 100 =
			// 22.60.
			return nvl(taxPrice).multiply(nvl(qty)).multiply(nvl(discount)).divide(HUNDRED);
		}
		if ("B".equals(discountType)) {
			return nvl(discount).multiply(nvl(qty));
		}
		return ZERO;
	}

	//含税金额 = 数量 × 含税单价 - 折扣额
	public static BigDecimal calTaxAmount(BigDecimal qty, BigDecimal taxPrice, BigDecimal discountAmount) {
		return nvl(qty).multiply(nvl(taxPrice)).subtract(nvl(discountAmount));
	}

	//税额 = 含税金额 × (税率/100) / (1 + 税率/100)
	public static BigDecimal calTax(BigDecimal taxAmount, BigDecimal taxRate, int precision) {
		// For 226.00 at a rate of 13: 226.00 × 13 / 113 = 26.00, leaving 200.00 for calAmount.
		return nvl(taxAmount).multiply(nvl(taxRate)).divide(HUNDRED.add(nvl(taxRate)), precision, RoundingMode.HALF_UP);
	}

	//金额 = 含税金额 - 税额
	public static BigDecimal calAmount(BigDecimal taxAmount, BigDecimal tax) {
		return nvl(taxAmount).subtract(nvl(tax));
	}

	//本位币价税合计 = 含税金额 × 汇率
	public static BigDecimal calCurAllAmount(BigDecimal taxAmount, BigDecimal exchangeRate, int precision) {
		return nvl(taxAmount).multiply(nvl(exchangeRate)).setScale(precision, RoundingMode.HALF_UP);
	}

	//本位币税额 = 税额 × 汇率
	public static BigDecimal calCurTaxAmount(BigDecimal tax, BigDecimal exchangeRate, int precision) {
		return nvl(tax).multiply(nvl(exchangeRate)).setScale(precision, RoundingMode.HALF_UP);
	}

	//本位币金额 = 本位币价税合计 - 本位币税额
	public static BigDecimal calCurAmount(BigDecimal curAllAmount, BigDecimal curTaxAmount) {
		// Subtracting the two rounded figures keeps local amount plus local tax equal to the local
		// total.
		return nvl(curAllAmount).subtract(nvl(curTaxAmount));
	}

	//实际单价 = 金额 / 数量
	public static BigDecimal calActualPrice(BigDecimal amount, BigDecimal qty, int precision) {
		return divide(amount, qty, precision);
	}

	//实际含税单价 = 含税金额 / 数量
	public static BigDecimal calActualTaxPrice(BigDecimal taxAmount, BigDecimal qty, int precision) {
		return divide(taxAmount, qty, precision);
	}

	//数量为 0 时为 0
	private static BigDecimal divide(BigDecimal value, BigDecimal qty, int precision) {
		// compareTo ignores scale, so a quantity of 0, 0.00 or null returns 0 instead of dividing.
		if (ZERO.compareTo(nvl(qty)) == 0) {
			return ZERO;
		}
		return nvl(value).divide(qty, precision, RoundingMode.HALF_UP);
	}

	private static BigDecimal nvl(BigDecimal value) {
		return value == null ? ZERO : value;
	}
}
