// Host API stand-in.
package com.elvevik.api.avatar;

import java.util.Optional;

public interface AvatarProvider {

	Optional<Avatar> find(AvatarRequest request);

	int avatarWeight();
}
