/*
 * Declares an abstract BaseFragment subclass with no members of its own.
 */
package com.calvonia.base.fragment;

public abstract class TabFragment extends BaseFragment {
}
