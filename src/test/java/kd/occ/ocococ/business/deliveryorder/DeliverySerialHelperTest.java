/*
 * Saves one serial-managed and one plain material, each with an inventory info record, puts both
 * on a saved delivery order, and checks that DeliverySerialHelper.getItemNoSerialList returns a
 * map for the serial row only.
 */
package kd.occ.ocococ.business.deliveryorder;

import static kd.occ.ocococ.business.TestBills.bill;
import static kd.occ.ocococ.business.TestBills.row;
import static kd.occ.ocococ.business.TestBills.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

public class DeliverySerialHelperTest {

	@Test
	public void listsOnlySerialManagedRows() {
		DynamicObject serialMaterial = saved(bill("bd_material", "number", "SERIAL"));
		DynamicObject plainMaterial = saved(bill("bd_material", "number", "PLAIN"));
		// The inventory info is matched to its material through masterid, and its enableserial
		// flag decides whether a row is listed.
		saved(bill("bd_materialinventoryinfo", "masterid", serialMaterial, "enableserial", true));
		saved(bill("bd_materialinventoryinfo", "masterid", plainMaterial, "enableserial", false));
		DynamicObject order = bill("ocococ_deliveryorder", "stockorg", 7L);
		DynamicObject serialRow = row(order, "entryentity", "item", 11L, "material", serialMaterial, "qty", 2);
		row(order, "entryentity", "item", 12L, "material", plainMaterial, "qty", 1);
		saved(order);

		List<Map<String, Object>> list = DeliverySerialHelper.getItemNoSerialList(Collections.singletonList(order.getPkValue()));

		assertEquals(1, list.size());
		// The saleorderid key carries the delivery order entry's own primary key, not the order's.
		assertEquals(serialRow.getPkValue(), list.get(0).get("saleorderid"));
		assertEquals(serialMaterial.getPkValue(), list.get(0).get("materialid"));
		assertEquals(11L, list.get(0).get("goodsid"));
		// The map values keep the stored types: goodsid is the Long 11L and selectnumber the
		// Integer 2.
		assertEquals(2, list.get(0).get("selectnumber"));
		assertEquals(7L, list.get(0).get("stockorg"));
	}
}
