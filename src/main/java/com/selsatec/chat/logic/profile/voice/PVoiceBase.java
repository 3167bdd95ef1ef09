/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.selsatec.chat.logic.profile.voice;

public abstract class PVoiceBase
{
}
