/*
 * Orders run modes BG < FRONT < HOUR_GLASS < DIM. max ignores a null argument and returns BG when
 * both are null.
 */
package com.cybetec.util;

public enum TaskRunMode {
    BG, FRONT, HOUR_GLASS, DIM;

    public static TaskRunMode max(TaskRunMode mod1, TaskRunMode mod2){
        if (mod1 == null && mod2 == null) return BG;
        if (mod1 == null) return mod2;
        if (mod2 == null) return mod1;
        return mod1.compareTo(mod2) > 0
                ? mod1
                : mod2;
    }
}
