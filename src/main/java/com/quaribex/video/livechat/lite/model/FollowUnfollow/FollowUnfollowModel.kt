/*
 * Reply to a follow or unfollow request: status code and an optional message.
 */
package com.quaribex.video.livechat.lite.model.FollowUnfollow

class FollowUnfollowModel(var status: Int = 0, var message: String? = null)
