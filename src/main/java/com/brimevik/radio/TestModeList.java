/*
 * A fixed list of ten test mode items in FM/AM pairs, whose values can be copied into a byte array
 * in list order.
 */
package com.brimevik.radio;

import java.util.ArrayList;

public final class TestModeList extends ArrayList<TestModeItem>
{
	private static final long serialVersionUID = 1L;

	int mCurrentIdx;

     TestModeList ()
     {
          add( TestModeItem.FM_LOC  );
          add( TestModeItem.AM_LOC  );

          add( TestModeItem.FM_DX   );
          add( TestModeItem.AM_DX   );

          add( TestModeItem.FM_USN  );
          add( TestModeItem.AM_USN  );
          
          add( TestModeItem.FM_WAM  );
          add( TestModeItem.AM_WAM  );

          add( TestModeItem.FM_IFC  );
          add( TestModeItem.AM_IFC  );
     }

   	 public void getValueArray ( byte[] value ) {
   		 // Loops over the count of TestModeItem constants, so both value and the list must hold at
   		 // least that many entries; the low 8 bits of each value are stored.
   		 for ( int i=0; i < TestModeItem.values().length; i++ ) {
   			value[i] = (byte) ( get( i ).getValue() & 0xFF );
   		 }
   	 }
   	 
     


}
