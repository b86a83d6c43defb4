/*
 * A manager with no state; onDestroy has nothing to release.
 */
package com.syrarel.umooctea.manager;

import android.content.Context;

public class CommentManager extends BaseManager
{
    public CommentManager(Context context)
    {
        super(context);
    }

    @Override
    public void onDestroy()
    {
    }
}
