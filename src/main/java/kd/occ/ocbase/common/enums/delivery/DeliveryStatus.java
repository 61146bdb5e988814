package kd.occ.ocbase.common.enums.delivery;

/**
 * @description 发货状态（基础资料 ococic_deliverstatus）的主键
 */
public class DeliveryStatus {

	//已出库
	public static final Long SALE_OUTBOUND = 1026080102058012672L;

	//退货已取件
	public static final Long RETURN_HAVE_PICK = 1026081157311347712L;
}
