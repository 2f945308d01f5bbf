/*
 * Empty marker interface that bounds the view type of presenters and MVP fragments.
 */
package com.obnenor.merge.common.mvp

interface MvpView
