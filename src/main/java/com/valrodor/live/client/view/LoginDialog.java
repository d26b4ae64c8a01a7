/*
 * Shows a modal email and password prompt and, on Login, sends the Base64-encoded credentials plus
 * a fixed client key to Toolbox.callRestfulWebService with the configured login URL, on a
 * background thread. The JSON reply's "status" decides the outcome. On "success" the account id,
 * email and password are stored, ThinClient.webSocketEndpoint is set and the dialog closes itself.
 * Any other status shows a red message. Results are exposed through isLoggedIn and the account
 * getters, which can be read once the modal dialog has closed. Cancel closes through a
 * WINDOW_CLOSING event, and setFromInstaller(true) fills the fields from the stored values and
 * starts a login at once.
 */
package com.valrodor.live.client.view;

import com.valrodor.live.client.util.Toolbox;
import com.valrodor.live.client.view.style.GradientOverlay;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.java_websocket.util.Base64;
import org.json.JSONObject;

public class LoginDialog extends JDialog implements ActionListener
{
	
	private static final long serialVersionUID = -5942796462523927809L;
	
	private JTextField txtEmail;
	private JTextField txtPassword;
	
	private JButton btnCancel;
	private JButton btnLogin;
	private JLabel lblMessage;
	
	/**
	 * Filled only by a successful reply in login() or by the setters; null until then.
	 */
	private Long userAccountId;
	private String userAccountEmail;
	private String userAccountPassword;
	private boolean loggedIn;
	private String loginUrl;
	private JLabel lblEmail;
	private JLabel lblPassword;
	private boolean fromInstaller;

	/**
	 * Create the dialog.
	 */
	public LoginDialog(String loginUrl)
	{
		setResizable(false);
		// Application modality makes setVisible(true) block the caller until the dialog closes, so
		// loggedIn and the account fields are final by the time it returns.
		setModalityType(ModalityType.APPLICATION_MODAL);
		this.setAlwaysOnTop(true);
		
		setLoginUrl(loginUrl);
		setLoggedIn(false);
		
		setTitle(ThinClient.messages.getString("app.title"));

		// This must stay false here: the true branch writes to txtEmail and txtPassword and calls
		// login(), and those fields are only created further down.
		setFromInstaller(false);
		
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		
		Dimension dim = toolkit.getScreenSize();
		// Centres the 328x214 window roughly on the screen; on a 1920x1080 screen the corner lands
		// at x=795, y=410.
		this.setBounds(((int)dim.getWidth() / 2) - 165, ((int)dim.getHeight() / 2) - 130, 328, 214);
		
		// With no layout manager, every component below is placed only by its setBounds call.
		getContentPane().setLayout(null);
		
		{
	        GradientOverlay gradient = new GradientOverlay(0, 0, 0, 35, new Color(0x3876a9), new Color(0x075594));
	        gradient.setBounds(0, 0, this.getWidth(), 35);
	        getContentPane().add(gradient);
		}
		
		JLabel lblConnectionStatus = new JLabel(ThinClient.messages.getString("dialog.login.header"));
		lblConnectionStatus.setForeground(new Color(255, 255, 255));
		lblConnectionStatus.setFont(new Font("Helvetica", Font.BOLD, 13));
		lblConnectionStatus.setBounds(20, 10, 260, 18);
		getContentPane().add(lblConnectionStatus);
		// The gradient was added first and overlaps this label, so moving the label to z-order 0
		// paints it in front.
		getContentPane().setComponentZOrder(lblConnectionStatus, 0);

		lblEmail = new JLabel(ThinClient.messages.getString("dialog.login.email") + ":");
		lblEmail.setFont(new Font("Helvetica", Font.PLAIN, 12));
		lblEmail.setForeground(new Color(67, 68, 69));
		lblEmail.setBounds(24, 65, 80, 14);
		getContentPane().add(lblEmail);

		lblPassword = new JLabel(ThinClient.messages.getString("dialog.login.password") + ":");
		lblPassword.setFont(new Font("Helvetica", Font.PLAIN, 12));
		lblPassword.setForeground(new Color(67, 68, 69));
		lblPassword.setBounds(24, 93, 80, 14);
		getContentPane().add(lblPassword);

		txtEmail = new JTextField();
		lblEmail.setLabelFor(txtEmail);
		txtEmail.setBounds(114, 61, 170, 23);
		getContentPane().add(txtEmail);
		txtEmail.setColumns(10);

		// Declared as JTextField, but this is a JPasswordField, so input is masked while getText
		// still returns the typed characters that login() reads.
		txtPassword = new JPasswordField();
		lblPassword.setLabelFor(txtPassword);
		txtPassword.setBounds(114, 89, 170, 23);
		getContentPane().add(txtPassword);
		txtPassword.setColumns(10);
		
		lblMessage = new JLabel("");
		lblMessage.setFont(new Font("Helvetica", Font.PLAIN, 12));
		lblMessage.setForeground(Color.RED);
		lblMessage.setBounds(24, 120, 260, 14);
		getContentPane().add(lblMessage);
		
		btnCancel = new JButton(ThinClient.messages.getString("dialog.login.cancel"));
		btnCancel.setFont(new Font("SansSerif", Font.PLAIN, 12));
		btnCancel.setBounds(120, 150, 93, 30);
		getContentPane().add(btnCancel);
		btnCancel.setActionCommand("Cancel");

		btnLogin = new JButton(ThinClient.messages.getString("dialog.login.login"));
		btnLogin.setFont(new Font("SansSerif", Font.PLAIN, 12));
		btnLogin.setBounds(220, 150, 93, 30);
		getContentPane().add(btnLogin);
		btnLogin.addActionListener(this);
		btnLogin.setActionCommand("Login");
		// Enter in either field triggers Login.
		getRootPane().setDefaultButton(btnLogin);
		
		btnCancel.addActionListener(new ActionListener()
		{
			
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				// Closing through a window event goes through the same close handling as the
				// title-bar button and leaves loggedIn false.
				dispatchEvent(new WindowEvent(LoginDialog.this, WindowEvent.WINDOW_CLOSING));
			}
		});

	}

	@Override
	public void actionPerformed(ActionEvent ae)
	{
		if (ae.getActionCommand().equals("Login"))
		{
			this.login();
		}
	}
	
	/**
	 * Sends nothing unless both fields are non-empty, and shows the invalid-values message
	 * instead. Inputs and buttons are disabled before the worker starts, so a second request can't
	 * begin while one is pending. The finally block turns them back on whatever the outcome.
	 */
	public void login()
	{
		if (!txtEmail.getText().isEmpty() &&
				!txtPassword.getText().isEmpty())
		{
			txtEmail.setEnabled(false);
			txtPassword.setEnabled(false);
			btnCancel.setEnabled(false);
			btnLogin.setEnabled(false);
			lblMessage.setForeground(Color.BLACK);
			lblMessage.setText(ThinClient.messages.getString("dialog.login.loggingin"));
			
			Thread t = new Thread(new Runnable()
			{
				
				@Override
				public void run()
				{
					String email = LoginDialog.this.txtEmail.getText();
					String password = LoginDialog.this.txtPassword.getText();
					
					Map<String, String> request = new HashMap<String, String>(); 
					String response;

					try
					{
						// Each value is URL-safe Base64 of its bytes in the platform default
						// charset, sent under the keys l, l2 and l3.
						request.put("l", Base64.encodeBytes(email.getBytes(), Base64.URL_SAFE));
						request.put("l2", Base64.encodeBytes(password.getBytes(), Base64.URL_SAFE));
						request.put("l3", Base64.encodeBytes("YOUR_CLIENT_KEY".getBytes(), Base64.URL_SAFE));
						
						// Any exception from here on lands in the catch and shows the login-error
						// text. That covers network failure, a non-JSON reply, a missing "result"
						// object or key, and a user_id that is not numeric.
						response = Toolbox.callRestfulWebService(LoginDialog.this.getLoginUrl(), request);
						
						JSONObject json = new JSONObject(response);
						
						// A reply with no "status" key shows no new message; the "logging in" text
						// stays and the controls are re-enabled.
						if (json.has("status"))
						{
							if (json.getString("status").equals("success"))
							{
								// user_id is read as a string and parsed, so "42" becomes 42L.
								LoginDialog.this.setUserAccountId(Long.parseLong(json.getJSONObject("result").getString("user_id")));
								ThinClient.webSocketEndpoint = json.getJSONObject("result").getString("wsendpoint");
								LoginDialog.this.setUserAccountEmail(email);
								LoginDialog.this.setUserAccountPassword(password);
								// loggedIn is set before the close event is dispatched, so it is
								// already true when the modal call returns.
								LoginDialog.this.setLoggedIn(true);
								
								LoginDialog.this.dispatchEvent(new WindowEvent(LoginDialog.this, WindowEvent.WINDOW_CLOSING));
							}
							else
							{
								LoginDialog.this.setLoggedIn(false);
								LoginDialog.this.lblMessage.setForeground(Color.RED);
								LoginDialog.this.lblMessage.setText(ThinClient.messages.getString("dialog.login.invalidlogin"));
							}
						}
					}
					catch (Exception e)
					{
						LoginDialog.this.lblMessage.setForeground(Color.RED);
						LoginDialog.this.lblMessage.setText(ThinClient.messages.getString("dialog.login.loginerror"));
					}
					finally
					{
						// This also runs after a successful login, so the controls are re-enabled
						// while the dialog is closing.
						LoginDialog.this.txtEmail.setEnabled(true);
						LoginDialog.this.txtPassword.setEnabled(true);
						LoginDialog.this.btnCancel.setEnabled(true);
						LoginDialog.this.btnLogin.setEnabled(true);
					}
				}
			});
			
			t.start();
			
		}
		else
		{
			lblMessage.setForeground(Color.RED);
			lblMessage.setText(ThinClient.messages.getString("dialog.login.invalidvalues"));
		}
	}

	public Long getUserAccountId()
	{
		return userAccountId;
	}

	public void setUserAccountId(Long userAccountId)
	{
		this.userAccountId = userAccountId;
	}

	public String getUserAccountEmail()
	{
		return userAccountEmail;
	}

	public void setUserAccountEmail(String userAccountEmail)
	{
		this.userAccountEmail = userAccountEmail;
	}

	public String getUserAccountPassword()
	{
		return userAccountPassword;
	}

	public void setUserAccountPassword(String userAccountPassword)
	{
		this.userAccountPassword = userAccountPassword;
	}

	public boolean isLoggedIn()
	{
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn)
	{
		this.loggedIn = loggedIn;
	}

	public String getLoginUrl()
	{
		return loginUrl;
	}

	public void setLoginUrl(String loginUrl)
	{
		this.loginUrl = loginUrl;
	}

	public boolean isFromInstaller()
	{
		return fromInstaller;
	}

	/**
	 * When true, copies the stored email and password into the fields and calls login(). If
	 * nothing is stored, the fields end up empty and login() only shows the invalid-values
	 * message.
	 */
	public void setFromInstaller(boolean fromInstaller)
	{
		this.fromInstaller = fromInstaller;
		if (fromInstaller)
		{
			txtEmail.setText(getUserAccountEmail());
			txtPassword.setText(getUserAccountPassword());
			login();
		}
	}
}
