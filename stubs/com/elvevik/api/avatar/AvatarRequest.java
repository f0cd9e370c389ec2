// Host API stand-in.
package com.elvevik.api.avatar;

import com.elvevik.api.user.User;

import java.util.Optional;

public record AvatarRequest(Optional<User> user) {
}
