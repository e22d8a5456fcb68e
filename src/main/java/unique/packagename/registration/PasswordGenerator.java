/*
 * Static helpers for registration input: regex checks for usernames and leading digits, a
 * four-digit PIN check, and a password generator that draws 13-character strings from a mixed pool
 * until hasUpperLowerDigit accepts one. No state is shared between calls.
 */
package unique.packagename.registration;

import java.security.SecureRandom;
import java.util.Random;
import java.util.regex.Pattern;

public class PasswordGenerator {

	public static boolean startsWithDigit(String str){
   	    // Pattern.matches must consume the whole input, so "1abc" passes but "1a-b" fails.
   	    String pattern= "^[0-9]{1,}\\w*";
   	    boolean found=Pattern.matches(pattern, str);

   	    return found;
   	}

	public static boolean isValidUsername(String str){
    	// A letter comes first, then alphanumerics, each optionally preceded by one dot or
    	// underscore: "a.b1" passes, while "a..b" and "a." fail.
    	String pattern= "^[a-zA-Z]([\\._]?[a-zA-Z0-9])*";

    	return str.matches(pattern);
	}


	public static boolean isValidPin(String pin) {
        int num = 0;
        try{
            num = Integer.parseInt(pin);
        }catch(Exception e){
            // not all chars are digits
        }

        // A failed parse leaves num at 0, so it fails here; "0123" parses to 123 and fails too.
        if ( num >=1000 && num <=9999){
            return true;
        }
        return false;
    }

    public static boolean hasUpperLowerDigit(String str){
		boolean upper=false;
		boolean lower=false;
		boolean digit=false;
		
		for (char c : str.toCharArray() )
			if (Character.isUpperCase(c)){
					upper=true;
					break;
				}
		
		for (char c : str.toCharArray() )
			if (Character.isLowerCase(c)){
					lower=true;
					break;
				}
		
		for (char c : str.toCharArray() )
			if (Character.isDigit(c)){
					digit=true;
					break;
				}
		
		if(upper && lower && digit)
			return true;
		else
			return false;
	}
			
	// Generate random password
	public static String generatePassword(){
		boolean haschar=false; int count=0;
		String password="";
		// Loops until a draw contains all three character classes, with count recording the number
		// of attempts.
		while(haschar==false){

		String ALPHA_CASE = "abcdefghijklmnopqrstuwxyz";
		// The digits appear twice, so 20 of the 70 pool characters are digits and about two
		// sevenths of draws land on one.
		String ALL_NUM = "12345678901234567890";
		String Uppercase = "ABCDEFGHIJKLMNOPQRSTUWXYZ";
		String characters = ALPHA_CASE + ALL_NUM + Uppercase;
		password="";
		int l = 13;
		Random rand = new SecureRandom();
		for (int i = 0; i < l; i++) {
			int pos = rand.nextInt(characters.length()) ;
			password += characters.charAt(pos);
		}
		count++;

		if(hasUpperLowerDigit(password))
		{
			haschar=true;
		}
		}
		System.out.println("pass generation count "+count);
		return password;
	}
}
