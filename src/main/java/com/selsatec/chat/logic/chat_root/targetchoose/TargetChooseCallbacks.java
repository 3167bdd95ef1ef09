/*
 * Declares an abstract class with no members or behavior of its own.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

public abstract class TargetChooseCallbacks
{
}
