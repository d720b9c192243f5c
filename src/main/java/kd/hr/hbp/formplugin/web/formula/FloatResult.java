/*
 * Carries a list of select items, an end flag and a next start position; the position starts as
 * the list size, or 0 when the list is null, and setNextStart can replace it.
 */
package kd.hr.hbp.formplugin.web.formula;

import java.util.List;

import kd.hr.hbp.business.service.formula.entity.floatcontrol.SelectItem;

class FloatResult {

    private final List<SelectItem> items;

    private final boolean isEnd;

    private int nextStart;

    public FloatResult(List<SelectItem> items, boolean isEnd) {
        this.items = items;
        this.isEnd = isEnd;
        if (items != null) {
            this.nextStart = items.size();
        }
    }

    public List<SelectItem> getItems() {
        return items;
    }

    public boolean isEnd() {
        return isEnd;
    }

    public int getNextStart() {
        return nextStart;
    }

    public void setNextStart(int nextStart) {
        this.nextStart = nextStart;
    }
}
