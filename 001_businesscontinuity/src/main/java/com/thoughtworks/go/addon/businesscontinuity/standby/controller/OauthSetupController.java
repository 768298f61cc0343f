/*
 * Handles GET /add-on/business-continuity/admin/setup, the page that links this standby to the
 * primary over OAuth. It refuses with 403 unless the add-on runs in standby mode, then asks
 * OauthSetupService whether an OAuth client named after this standby exists; if so it runs the
 * handshake, otherwise it tells the user how to register one. Each outcome is written straight
 * into the response body as a plain string.
 */
package com.thoughtworks.go.addon.businesscontinuity.standby.controller;

import com.thoughtworks.go.addon.businesscontinuity.AddOnConfiguration;
import com.thoughtworks.go.addon.businesscontinuity.standby.StandbyInfo;
import com.thoughtworks.go.addon.businesscontinuity.standby.service.OauthSetupService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import static java.lang.String.format;
import static javax.servlet.http.HttpServletResponse.SC_FORBIDDEN;
import static org.springframework.web.bind.annotation.RequestMethod.GET;

@Controller
@RequestMapping("/add-on/business-continuity/admin")
public class OauthSetupController {

    private final OauthSetupService oauthSetupService;
    private StandbyInfo standbyInfo;
    private AddOnConfiguration addOnConfiguration;

    @Autowired
    public OauthSetupController(OauthSetupService oauthSetupService, StandbyInfo standbyInfo, AddOnConfiguration addOnConfiguration) {
        this.oauthSetupService = oauthSetupService;
        this.standbyInfo = standbyInfo;
        this.addOnConfiguration = addOnConfiguration;
    }

    @RequestMapping(value = "/setup", method = GET)
    @ResponseBody
    public String setup(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        if (!addOnConfiguration.isServerInStandby()) {
            httpServletResponse.setStatus(SC_FORBIDDEN);
            return "Server not running in standby mode";
        }
        // This check must come first: configure uses the client lookup without a null check, and
        // the check also resets the service's cached setup flag when the client is missing.
        boolean standbyConfigurationAvailable = oauthSetupService.isStandbyConfigurationAvailable(standbyInfo);
        if (standbyConfigurationAvailable) {
            oauthSetupService.configure(standbyInfo);
            return "Successfully configured standby to access primary";
        } else {
            // The redirect URI suggested to the user is the URL of this very request.
            return format("This standby has not been authorized yet. Add an oAuth client with the name '%s' and redirect uri '%s' on your primary server under 'Admin -> oAuth Clients'", standbyInfo.getName(), httpServletRequest.getRequestURL());
        }
    }
}
