/*
 * Gives static computer groups a ComputerGroupHelper, built on a new StaticComputerGroup unless a
 * target is passed in.
 */
package com.pelreren.jss.objects.computergroup;

public class StaticComputerGroupHelper extends
        ComputerGroupHelper<StaticComputerGroup> {
    public StaticComputerGroupHelper() {
        this(new StaticComputerGroup());
    }

    public StaticComputerGroupHelper(StaticComputerGroup target) {
        super(target);
    }
}
