/*
 * Shows the X.509 certificate passed in the fragment arguments as two groups of dashboard tiles,
 * one for identity details and one for validity dates. onCreate stores the certificate.
 * onCreateView then runs populateDetails before handing off to the base class, so setCategories
 * has already been called when the base view is built. populateDetails reads each field from the
 * stored certificate and wraps it in a DashboardItem with a title, status text and icon. It
 * collects the groups in insertion order, then inserts an ad row and an extra tile into the list
 * it passes to setCategories.
 */
package com.app.terminal;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.da.terminal.dashboard.AdItem;
import com.da.terminal.dashboard.DashboardItem;
import com.da.terminal.dashboard.DashboardSummary;
import com.da.terminal.dashboard.ExtraTile;
import com.da.terminal.dashboard.TileGroup;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CertificateFragment extends DashboardSummary {
	/**
	 * Set once in onCreate from the "certificate" argument. populateDetails casts it to
	 * X509Certificate for every read except the public key.
	 */
	Certificate certificate;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		populateDetails();
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The certificate is read before super.onCreate runs. Every later step casts it to
		// X509Certificate.
		certificate = (Certificate)getArguments().getSerializable("certificate");
		super.onCreate(savedInstanceState);
	}
	
	public void populateDetails() {
		// A LinkedHashMap keeps groups in the order they are put, which places the certificate
		// group first and the validity group second in the list built at the end.
		Map<String, TileGroup> groups = new LinkedHashMap<String, TileGroup>();
		
		TileGroup group = new TileGroup();
		group.title = "Certificate";
		DashboardItem item = new DashboardItem();
		String dn = ((X509Certificate)certificate).getSubjectDN().toString();
		// The DN is split on commas into components. The last component whose trimmed, upper-cased
		// text starts with "CN=" wins, and its "CN=" or "cn=" prefix is removed, so "CN=host,
		// O=Org" gives the status "host".
		String[] split = dn.split(",");
		
		for(String sec : split) {
			if(sec.toUpperCase().trim().startsWith("CN=")) {
				item.status = sec.trim().replaceFirst("CN=|cn=", "");
			}
		}
		
		// If no CN component was found, status is still null, so the whole DN is shown instead.
		if(TextUtils.isEmpty(item.status)) {
			item.status = dn;
		}
		
		item.title = "Subject";
		item.iconRes = R.drawable.ic_person_24px;
		group.addTile(item);
		
		try {
			// getSubjectAlternativeNames returns null when the certificate has no such extension,
			// and then no tile is added. Each entry is a two-element list holding an Integer type
			// and a value.
			if(((X509Certificate)certificate).getSubjectAlternativeNames() != null) {
				item = new DashboardItem();
				StringBuilder sb = new StringBuilder();
				
				for(List<?> altNames : ((X509Certificate)certificate).getSubjectAlternativeNames()) {
					int nameType = (Integer)altNames.get(0);
					
					// type 2 is dNSName
					if(nameType == 2) {
						sb.append(altNames.get(1).toString());
					}
					
					sb.append(", ");
				}
				
				// Drops the trailing ", " left by the last loop pass.
				sb.setLength(sb.length() - 2);
				item.status = sb.toString();
				item.title = "Subject alternative names";
				item.iconRes = R.drawable.ic_group_24px;
				group.addTile(item);
			}
		}
		catch(CertificateParsingException e) {}
		
		item = new DashboardItem();
		// The issuer name goes through the same CN extraction and whole-DN fallback as the
		// subject.
		dn = ((X509Certificate)certificate).getIssuerDN().toString();
		split = dn.split(",");
		
		for(String sec : split) {
			if(sec.toUpperCase().trim().startsWith("CN=")) {
				item.status = sec.trim().replaceFirst("CN=|cn=", "");
			}
		}
		
		if(TextUtils.isEmpty(item.status)) {
			item.status = dn;
		}
		
		item.title = "Issuer";
		item.iconRes = R.drawable.ic_account_balance_24px;
		group.addTile(item);
		
		item = new DashboardItem();
		// The status is the key algorithm name. For an RSA key, the modulus length in bits is
		// appended, for example "RSA(2048)".
		item.status = certificate.getPublicKey().getAlgorithm();
		
		if(certificate.getPublicKey() instanceof RSAPublicKey) {
			item.status = item.status + "(" + ((RSAPublicKey)certificate.getPublicKey()).getModulus().bitLength() + ")";
		}
		
		item.title = getString(R.string.public_key);
		item.iconRes = R.drawable.ic_vpn_key_24px;
		// Only the public key tile and the "Not before" tile carry an extras bundle.
		item.extras = new Bundle();
		item.extras.putString("key", "host");
		group.addTile(item);
		
		item = new DashboardItem();
		// getVersion gives the X.509 version number (1 to 3), shown as plain text.
		item.status = String.valueOf(((X509Certificate)certificate).getVersion());
		item.title = "Version";
		item.iconRes = R.drawable.ic_signal_cellular_1_24px;
		group.addTile(item);
		
		item = new DashboardItem();
		item.status = ((X509Certificate)certificate).getSerialNumber().toString();
		item.title = "Serial number";
		item.iconRes = R.drawable.ic_pound_24px;
		group.addTile(item);
		
		item = new DashboardItem();
		item.status = ((X509Certificate)certificate).getSigAlgName();
		item.title = "Signature algorithm";
		item.iconRes = R.drawable.ic_playlist_edit_24px;
		group.addTile(item);
		// The group is keyed by its title, and the cast relies on title holding a String.
		groups.put((String)group.title, group);
		
		group = new TileGroup();
		group.title = "Certificate validity";
		item = new DashboardItem();
		// The start and end dates are formatted for the activity's locale settings, showing both
		// date and time.
		item.status = DateUtils.formatDateTime(getActivity(), ((X509Certificate)certificate).getNotBefore().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
		item.title = "Not before";
		item.iconRes = R.drawable.ic_vertical_align_bottom_24px;
		item.extras = new Bundle();
		item.extras.putString("key", "wrap");
		item.extras.putString("type", "boolean");
		group.addTile(item);
		
		item = new DashboardItem();
		item.status = DateUtils.formatDateTime(getActivity(), ((X509Certificate)certificate).getNotAfter().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
		item.title = "Not after";
		item.iconRes = R.drawable.ic_vertical_align_top_24px;
		group.addTile(item);
		groups.put((String)group.title, group);
		
		// After the ad row and the extra tile are inserted, the order is certificate group, ad
		// row, validity group, extra tile.
		List tiles = new ArrayList<Object>(groups.values());
		tiles.add(1, new AdItem());
		tiles.add(3, new ExtraTile());
		setCategories(tiles);
	}
}
