/*
 * Item click callback that passes the clicked position and the Android View.
 */
package Interface;

import android.view.View;

public interface IOnMyItemClickListener {


    void OnItemClick(int position, View view);

}
