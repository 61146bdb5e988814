package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：操作选项，保存传给操作的变量。
 */
public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }
}
