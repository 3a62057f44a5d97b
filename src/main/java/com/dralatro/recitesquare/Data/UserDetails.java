package com.dralatro.recitesquare.Data;

import com.dralatro.recitesquare.module.data.WorkDetailBean;

/**
 * The author of the work on the play screen, as the child sees them: followed or not, and how
 * many followers they have.
 */
public class UserDetails {
    private int follower_num;
    private boolean followed;
    private Work profile;

    /**
     * Only the follow state comes from the detail; profile stays null until setProfile.
     */
    public UserDetails(WorkDetailBean detail) {
        follower_num = detail.getFollower_num();
        followed = detail.getFollowed();
    }

    public void setProfile(Work profile) {
        this.profile = profile;
    }

    public int getFollower_num() {
        return follower_num;
    }

    public void setFollower_num(int follower_num) {
        this.follower_num = follower_num;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }
}
