package android.databinding;

/**
 * The class the binding compiler generates for each app; the library's ViewDataBinding reads
 * TARGET_MIN_SDK from it (the manifest's minSdkVersion). Written by hand, as no compiler runs; the
 * layout lookups DataBindingUtil makes through it are not used here (AudiosBinding inflates itself).
 */
class DataBinderMapper {

    static final int TARGET_MIN_SDK = 16;
}
