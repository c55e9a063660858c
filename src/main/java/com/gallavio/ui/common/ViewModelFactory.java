/*
 * Supplies the app's ViewModels to ViewModelProvider. A static map, built once when the class
 * loads, links each supported ViewModel class to a supplier that constructs it from dependencies
 * fetched from CompositionRoot. create looks up the requested class and builds a new instance, and
 * getInstance hands out one shared factory.
 */
package com.gallavio.ui.common;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.support.annotation.NonNull;

import com.gallavio.domain.mobileconnect.MobileConnectViewModel;
import com.gallavio.domain.purchaseuponsignup.PurchaseSinglePlanViewModel;
import com.gallavio.functional.Supplier;
import com.gallavio.ui.CompositionRoot;
import com.gallavio.ui.blog.detailpost.DetailBlogPostViewModel;
import com.gallavio.ui.blog.listpost.BlogPostListViewModel;

import java.util.HashMap;
import java.util.Map;

public class ViewModelFactory implements ViewModelProvider.Factory {

    private static ViewModelFactory instance;

    private static final Map<Class, Supplier<? extends ViewModel>> map = createMap();

    private static Map<Class, Supplier<? extends ViewModel>> createMap() {
        final Map<Class, Supplier<? extends ViewModel>> map = new HashMap<>();
        // Suppliers read CompositionRoot only when create runs, not when the map is built.
        map.put(BlogPostListViewModel.class, () -> new BlogPostListViewModel(CompositionRoot.getBlogActionProcessorHolder(),
                                                                             CompositionRoot.getConfiguration()));
        map.put(DetailBlogPostViewModel.class, () -> new DetailBlogPostViewModel(CompositionRoot.getBlogActionProcessorHolder()));
        map.put(MobileConnectViewModel.class, () -> new MobileConnectViewModel(CompositionRoot.getMobileConnectUrlProvider(),
                                                                               CompositionRoot.getMobileConnectClient(),
                                                                               CompositionRoot.getConfiguration()));
        map.put(PurchaseSinglePlanViewModel.class, () -> new PurchaseSinglePlanViewModel(CompositionRoot.getSinglePlanSupplier(),
                                                                                         CompositionRoot.getPlanPurchaser(),
                                                                                         CompositionRoot.getPlanToDescriptionFunction()));
        return map;
    }

    public static ViewModelProvider.Factory getInstance() {
        // The factory keeps no per-instance state, so one instance serves every request.
        if (instance == null) { instance = new ViewModelFactory(); }
        return instance;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Lookup is by exact class, so a subclass of a registered ViewModel is not found and
        // raises IllegalArgumentException.
        final Supplier<? extends ViewModel> supp = map.get(modelClass);
        // Each call builds a fresh instance; reuse across configuration changes comes from
        // ViewModelProvider's store.
        final ViewModel model = supp != null ? supp.get() : null;
        if (model == null) {
            throw new IllegalArgumentException("unknown model class " + modelClass);
        }
        // The cast holds because every supplier builds an instance of the class it is keyed by.
        return (T) model;
    }
}
