package com.gallavio.android.activities;

import dagger.Module;

/**
 * Dagger module of the join label flow. It provides nothing the component injects, so the
 * component only checks that an instance was given.
 */
@Module
public class JoinLabelModule {
}
