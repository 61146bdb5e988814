package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：源单行下推报告。
 */
public class SourceRowReport {

    private final List<String> failMessages = new ArrayList<>();

    public List<String> getFailMessages() {
        return failMessages;
    }
}
