package com.flyplay.pay;

import java.util.HashMap;

/**
 * One item (or order) of the billing SDK: its fields as text, by key.
 */
public class GamePayItem extends HashMap<String, String> {
}
