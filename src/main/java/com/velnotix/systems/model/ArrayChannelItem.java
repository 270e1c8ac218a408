/*
 * Gives a list of ChannelItem a class name of its own.
 */
package com.velnotix.systems.model;

import java.util.ArrayList;

public class ArrayChannelItem extends ArrayList<ChannelItem> {
}
