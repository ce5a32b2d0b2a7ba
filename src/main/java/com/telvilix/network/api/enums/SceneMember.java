/*
 * Four getters shared by scene members such as SceneAction: device filter, value type, label
 * resource and type string.
 */
package com.telvilix.network.api.enums;

public interface SceneMember {
	public SceneMemberFilter getMemberFilter();

	public SceneMemberValueType getSceneMemberValueType();

	public int getStringResourceId();

	public String getTypeString();
}
