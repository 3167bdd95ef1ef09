package com.selvanor.chat.im.dto;

import com.google.gson.Gson;
import com.selvanor.chat.http.logic.dto.GroupEntity;

/** Notice (typeu 46) that the local user was put into a group; initveBeNickName is who invited. */
public class CMDBody4MyselfBeInvitedGroupResponse extends GroupEntity
{
	/**
	 * Filled only by deserialization; renaming the field changes the key it is read from.
	 */
	private String initveBeNickName;

	public String getInitveBeNickName() { return initveBeNickName; }

	@Override
	public String toString()
	{
		// Gson output includes the fields inherited from GroupEntity.
		return new Gson().toJson(this);
	}
}
