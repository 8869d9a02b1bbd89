// Stand-in for the view model type that p0.l_2 hands out (an R8-renamed androidx.lifecycle
// ViewModel subclass, p0.y_2).
package p0;

public class y_2 {
}
