/*
 * Plain holder with public fields and no methods; callers fill and read the fields directly.
 */
package com.telvevel.data;

import java.util.ArrayList;
import java.util.HashMap;

public class VariableResult {
    public HashMap<String, ArrayList<AttributeResult>> variables;
    public ArrayList<String> variableNames;
    public String remainString;
}
