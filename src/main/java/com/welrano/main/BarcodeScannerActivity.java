/*
 * Shows a screen with three buttons and, when the scan button is pressed, starts the ZXing
 * CaptureActivity for a result with request code 0, after which onActivityResult reads the scanned
 * text and its format from the returned intent. A separate method builds a fixed HTML order
 * summary as a string.
 */
package com.welrano.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.zxing.client.android.CaptureActivity;

/**
 * The activity is the click listener for its own buttons, so onClick tells them apart by comparing
 * view references.
 */
public class BarcodeScannerActivity extends Activity implements View.OnClickListener {
	//View objects
	private Button btnscan,btnprint,btnsendMail;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// The lookups must follow setContentView, since findViewById searches the layout inflated
		// there.
		btnscan=(Button)findViewById(R.id.btnscan);
		btnscan.setOnClickListener(this);
		
		btnprint=(Button)findViewById(R.id.btnprint);
		btnprint.setOnClickListener(this);
		
		btnsendMail=(Button)findViewById(R.id.btnsendmail);
		btnsendMail.setOnClickListener(this);
		}

	
	@Override
	public void onClick(View v) {
		// Only the scan button is handled here; clicks from the other two buttons reach this
		// method and do nothing.
		if(v==btnscan)
		{
			//class constructor of intent...
			Intent intent = new Intent(this, CaptureActivity.class);
			// Request code 0 is the value onActivityResult checks to recognise this scanner
			// result.
			startActivityForResult(intent, 0);
		}
		
	}
	
	public String generateHtml() {

		StringBuilder content = new StringBuilder();
		// Every value in the markup is a hard-coded literal, so each call returns the same string.
		content.append("<html>")
		.append("<body>")
		.append("<b> <font color='#145A14'>"
				+ "<h6>http://www.orderdesk.example/</h6></font>")
		.append("<br>")
		.append("<br> the following order was received.")
		.append("<br> <h2>Order/Quatation</h2></b>")
		.append("<br> <h4>Order Information</h4></b>")
		.append("<br> <small>Order Number : </h4></small>")
		.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
		.append("<small> Not Assigned </small>")
		.append("<br> <small>Order Date : </h4></small>")
		.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
		.append("<small> 03/05/2012 </small>")
		.append("<br> <small>Order Status : </h4></small>")
		.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
		.append("<small> Pending </small>")
		.append("<br> <small>Delivery : </h4></small>")
		.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
		.append("<small> Not Deliverd </small>");


		return content.toString();

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    super.onActivityResult(requestCode, resultCode, intent);
	    if (requestCode == 0) {
	        // The extras are read only on RESULT_OK, because a cancelled scan may return no intent
	        // data.
	        if (resultCode == RESULT_OK) {
	            //the result of the code scan
	            String contents = intent.getStringExtra("SCAN_RESULT");
	            //the format of the scanned code (QR_CODE, UPC_A, etc)
	            String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
	        }
	    }
	}


}
