// Stand-in for a plain androidx.lifecycle.ViewModel subclass (renamed model.DefaultViewModel) that
// a factory hands out: it holds no state of its own.
package model;

import androidx.lifecycle.Q_2;

public class DefaultViewModel extends Q_2 {
}
