package com.gallavio.client.controller;

import com.gallavio.client.ui.view.EditPersonalInfoView;

/**
 * The personal info editing with the rules of EditPersonalInfoController as they are.
 */
public class SimpleEditPersonalInfoController extends EditPersonalInfoController {

    public SimpleEditPersonalInfoController(EditPersonalInfoView view) {
        super(view);
    }
}
