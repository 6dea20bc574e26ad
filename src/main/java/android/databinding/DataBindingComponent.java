package android.databinding;

/**
 * The interface the binding compiler generates for each app (with a getter per binding adapter
 * class); this app has no binding adapters, so it is empty. Written by hand, as no compiler runs.
 */
public interface DataBindingComponent {
}
