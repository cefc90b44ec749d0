package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.FileHelper;
import com.sap.b1i.utilities.MyDOM;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class holds the configuration of a persist atom (= a chain of
 * store / access operations towards the bizStore).
 * 
 * The root of this tree is the persist node of the BF descriptor. Below its
 * operations node there are operation base nodes which select the
 * dataset / group combination common to the operations below them.
 * 
 * Below the base node, the nodes are either store_op or access_op nodes,
 * represented by two classes derived from a common base.
 * 
 * The store_op node only contains key elements and for the payload 
 * only the single root attribute.
 * 
 * The access_op does not have sub-elements, here all parameterization 
 * is done with attributes.
 */
class PersistAtomConfiguration {
    /**
     * Common base of both operation kinds. isStoreOp is true only for SingleStoreOpConfig.
     */
    class SingleOpConfig {
        final String bfxp_dataset;
        final String bfxp_group;
        final boolean isStoreOp;
        private SingleOpConfig(String bfxp_dataset, String bfxp_group, boolean isStoreOp) {
            // doesn't do anything but assigning, all evaluation and error handling is done by subclasses
            this.bfxp_dataset = bfxp_dataset;
            this.bfxp_group = bfxp_group;
            this.isStoreOp = isStoreOp;
        }
        @Override
        public String toString() {
            StringBuffer ret = new StringBuffer();
            ret.append( "(SingleOpConfig:" );
            ret.append( crlf );
            ret.append( "bfxp_dataset: " );
            ret.append( bfxp_dataset );
            ret.append( crlf );
            ret.append( "bfxp_group: " );
            ret.append( bfxp_group );
            ret.append( crlf );
            ret.append( "SingleOpConfig)" );
            ret.append( crlf );
            return ret.toString(); 
        }        
    }
    class SingleStoreOpConfig extends SingleOpConfig {
        final String bfxp_payload;
        final String bfxp_keyonly;
        final boolean payloadChild;
        // keyDef holds all the key definitions as defined by subsequent nodes
        // first key (position = 0) is the unique key (count-order)
        class KeyDefinition {
            // all parsed
            final String bfxp_alias;
            final String bfxp_unique;
            final String bfxp_keyval;
            // marks the first key definition, the primary key
            final boolean pKey;
            private KeyDefinition(Node curr, boolean pKey) throws BizProcException {
                this.pKey = pKey;
                // For the primary key, bfxp_unique is fixed to "#true" and the attribute is not
                // read. Alias and keyval are required on every key; unique is required only on the
                // others (56).
                bfxp_alias = MyDOM.getAttributeVal( curr, "bfxp_alias" );
                // unique is implicit for pKey
                if( pKey )
                    bfxp_unique = "#true";
                else    
                    bfxp_unique = MyDOM.getAttributeVal( curr, "bfxp_unique" );
                bfxp_keyval = MyDOM.getAttributeVal( curr, "bfxp_keyval" );
                
                if( (bfxp_alias.length() == 0 ) || (bfxp_keyval.length() == 0) )
                    throw new BizProcException( 56 );
                
                // only allow for absence of unique for pKey
                if( (bfxp_unique.length() == 0 ) && !pKey )
                    throw new BizProcException( 56 );
            }
            @Override
            public String toString() {
                StringBuffer ret = new StringBuffer("");
                
                ret.append( "(KeyDefinition:" );
                ret.append( crlf );
                
                ret.append( "bfxp_alias: " );
                ret.append( bfxp_alias );
                ret.append( crlf );
                ret.append( "pKey: " + pKey );
                ret.append( crlf );
                
                ret.append( "bfxp_unique: " );
                ret.append( bfxp_unique );
                ret.append( crlf );
                
                ret.append( "bfxp_keyval: " );
                ret.append( bfxp_keyval );
                ret.append( crlf );
                
                ret.append( "KeyDefinition)" );
                ret.append( crlf );
                return ret.toString(); 
            }            
        }

        /**
         * One KeyDefinition per element child, in document order. A constructed instance always
         * holds at least one.
         */
        private ArrayList keyDef = new ArrayList();
        /**
         * -1 means not iterated yet; the first getNextKeyDefinition call then starts at 0 whatever
         * reset is.
         */
        private int keyIt = -1;
        private SingleStoreOpConfig(String bfxp_dataset, String bfxp_group, Node curr ) throws BizProcException {
            // calls parent class's constructor and initializes all of its own members,
            // throwing on incomplete definitions
            super( bfxp_dataset, bfxp_group, true );
            // A payload name starting with '#' is rejected with 59. That check runs on the raw
            // attribute, before the minus is stripped.
            String tmpPl = MyDOM.getAttributeVal( curr, "bfxp_payload" );
            // A leading minus marks the payload root as a child; it is stripped
            // and a flag is set.
            if( tmpPl.startsWith("#") )
                throw new BizProcException( 59 );

            // Example: "-Order" gives bfxp_payload "Order" and payloadChild true, while "Order" is
            // kept as is with payloadChild false. A bare "-" strips to empty and fails with 57.
            if( tmpPl.startsWith("-") ) {
                bfxp_payload = tmpPl.substring( 1 );    // rest is payload name
                payloadChild = true;
            } else {
                bfxp_payload = tmpPl;
                payloadChild = false;
            }
            if( bfxp_payload.length() == 0 )
                throw new BizProcException( 57 );

            bfxp_keyonly = MyDOM.getAttributeVal( curr, "bfxp_keyonly" );
            // Must be non-empty (62); the value itself is not interpreted here.
            if( bfxp_keyonly.length() == 0 )
                throw new BizProcException( 62 );
            
            NodeList keys = curr.getChildNodes();
            int nc = keys.getLength();
            int kC = 0;
            // Only element children count, so text and comment nodes between keys are skipped. The
            // first element becomes the primary key, so the document order of the keys matters.
            for( int i = 0; i < nc; i++ ) {
                if( keys.item( i ).getNodeType() == Node.ELEMENT_NODE ) {
                    kC++;
                    KeyDefinition currDef = new KeyDefinition( keys.item(i), kC == 1);
                    keyDef.add(currDef);
                }   
            }
            if( kC == 0 ) 
               throw new BizProcException( 58 );
        }
        /**
         * Cursor over the key definitions in document order; the first one returned is the primary
         * key. keyIt is one per instance and toString restarts it, so a toString call moves any
         * iteration that is under way. After the last entry it keeps returning null until called
         * with reset set to true.
         */
        synchronized KeyDefinition getNextKeyDefinition( boolean reset ) {
            if( reset || (keyIt == -1) )
                keyIt = 0;
            if( keyIt >= keyDef.size() )
                return null;
            KeyDefinition next = (KeyDefinition) keyDef.get( keyIt );
            keyIt++;
            return next;
        }
        @Override
        public synchronized String toString() {
            StringBuffer ret = new StringBuffer("");
            ret.append( "(SingleStoreOpConfig:" );
            ret.append( crlf );
            ret.append( super.toString() );
            ret.append( "bfxp_payload: " );
            ret.append( bfxp_payload );
            ret.append( crlf );
            ret.append( "payloadChild: " + payloadChild );
            ret.append( crlf );
            ret.append( "bfxp_keyonly: ");
            ret.append( bfxp_keyonly );
            ret.append( crlf );
            KeyDefinition curr = getNextKeyDefinition( true );
            while( curr != null ) {
                ret.append( curr.toString() );
                curr = getNextKeyDefinition( false );
            }
            ret.append( "SingleStoreOpConfig)" );
            ret.append( crlf );
            return ret.toString(); 
        }        
    }
    class SingleAccessOpConfig extends SingleOpConfig {
        final String bfxp_alias;
        final String bfxp_unique;
        final String bfxp_operation;
        final String bfxp_selval1;
        final String bfxp_selval2;
        final String bfxp_selcond;
        // defaults to #0 if the bfxp_next attribute is absent
        final String bfxp_next; 
        private SingleAccessOpConfig(String bfxp_dataset, String bfxp_group, Node curr ) throws BizProcException {
            // calls parent class's constructor and initializes the access operation
            super( bfxp_dataset, bfxp_group, false );
            bfxp_alias = MyDOM.getAttributeVal( curr, "bfxp_alias" );
            bfxp_unique = MyDOM.getAttributeVal( curr, "bfxp_unique" );
            bfxp_operation = MyDOM.getAttributeVal( curr, "bfxp_operation" );
            bfxp_selval1 = MyDOM.getAttributeVal( curr, "bfxp_selval1" );
            bfxp_selval2 = MyDOM.getAttributeVal( curr, "bfxp_selval2" );        
            bfxp_selcond = MyDOM.getAttributeVal( curr, "bfxp_selcond" ); 
            String nextFlag = MyDOM.getAttributeVal( curr, "bfxp_next" );
            // bfxp_selval2 and bfxp_next are the only optional attributes. Any other empty one
            // throws 56.
            if( (bfxp_alias.length() == 0 ) || (bfxp_unique.length() == 0) || (bfxp_operation.length() == 0 ) || (bfxp_selval1.length() == 0) || (bfxp_selcond.length() == 0 ) )
                throw new BizProcException( 56 );

            if( nextFlag.length() == 0 )
                bfxp_next = "#0";
            else
                bfxp_next = nextFlag;
        }
        @Override
        public String toString() {
            StringBuffer ret = new StringBuffer("");
            ret.append( "(SingleAccessOpConfig:" );
            ret.append( crlf );
            ret.append( super.toString() );
            ret.append( "bfxp_alias: " );
            ret.append( bfxp_alias );
            ret.append( crlf );
            ret.append( "bfxp_unique: " );
            ret.append( bfxp_unique );
            ret.append( crlf );
            ret.append( "bfxp_operation:");
            ret.append( bfxp_operation );
            ret.append( crlf );
            ret.append( "bfxp_selval1:");
            ret.append( bfxp_selval1 );
            ret.append( crlf );
            ret.append( "bfxp_selval2:");
            ret.append( bfxp_selval2 );
            ret.append( crlf );
            ret.append( "bfxp_selcond:");
            ret.append( bfxp_selcond );
            ret.append( crlf );
            ret.append( "bfxp_next:");
            ret.append( bfxp_next );
            ret.append( crlf );
            ret.append( "SingleAccessOpConfig)" );
            ret.append( crlf );
            return ret.toString(); 
        }        
    }
    // namespace list of the persist node
    final String nslist;
    // the actual configuration
    private ArrayList configuration = new ArrayList();
    private int confIt = -1;
    
    /**
     * Expects the persist element of the BF descriptor.
     */
    PersistAtomConfiguration( Node paDef ) throws BizProcException {
        // Throws 52 when the persist element has no operations child.
        Node operations = MyDOM.getChildElement( paDef, "operations" );   
        if( operations == null ) {
            // contains no operation definitions, useless!
            throw new BizProcException( 52 );            
        }
        
        // Now iterate over all operation base elements and resolve the
        // (store AND/OR access) operations below them.
        NodeList nl = operations.getChildNodes();
        int nc = nl.getLength();
        int cC = 0;
        // Operations from all base elements go into one list in document order, so the cursor
        // returns them base by base.
        for( int i = 0; i < nc; i++ ) {
            Node curr = nl.item( i );
            if( curr.getNodeType() == Node.ELEMENT_NODE ) { 
                // hand over one operation base to get resolved ...
                evalOperationBase( curr );
                cC++;
            }
        }
        // 53 is thrown only when operations has no element child at all. A base element without
        // operations has already failed with 55 inside evalOperationBase.
        if( cC == 0 ) {
            // an empty configuration is not accepted
            throw new BizProcException( 53 );            
        }
        
        // Read only after every operation has been validated, so a failing check leaves no object
        // at all.
        nslist = MyDOM.getAttributeVal( paDef , "nslist" );
    }
    private void evalOperationBase( Node curr ) throws BizProcException {
        String bfxp_dataset;
        String bfxp_group;
        
        // Dataset and group are copied into every operation below this base element.
        bfxp_dataset = MyDOM.getAttributeVal( curr, "bfxp_dataset" );
        bfxp_group = MyDOM.getAttributeVal( curr, "bfxp_group" );

        // both dataset and group are required
        if( (bfxp_dataset.length() == 0) || (bfxp_group.length() == 0) )
            throw new BizProcException( 54 );            
        
        // Now iterate over all elements to find the DOM element "store_op" or "access_op" 
        // and initialize SingleOpConfig's according to these specifications
        NodeList operations = curr.getChildNodes();
        int nc = operations.getLength();
        int cC = 0;
        for( int i = 0; i < nc; i++ ) {
            if( operations.item( i ).getNodeType() == Node.ELEMENT_NODE ) {
                    
                // Every element counts toward cC, even one that is neither store_op nor access_op.
                // Such an element adds no configuration and raises no error.
                cC++;
                // The local name is compared, so the namespace prefix does not matter.
                String operationType =  operations.item( i ).getLocalName();
                if( operationType.equals( "store_op" ) )  {
                    // identified as store operation
                    SingleStoreOpConfig st_op = new SingleStoreOpConfig( bfxp_dataset, bfxp_group, operations.item( i ) );
                    configuration.add( st_op );
                }
                if( operationType.equals( "access_op" ) )  {
                    // identified as access operation
                    SingleAccessOpConfig ac_op = new SingleAccessOpConfig( bfxp_dataset, bfxp_group, operations.item( i ) );
                    configuration.add( ac_op );
                }                
            } // first if - Element?
        } // for loop over operation base
        if( cC == 0 ) {
            // no operations ... nonsense!
            throw new BizProcException( 55 );            
        }            
    }
    /**
     * This function builds up the iterator and just gives out the contents
     */
    synchronized SingleOpConfig getNextConfiguration( boolean reset ) {
         // Cursor shared by all callers of this instance. It returns operations in document order
         // and returns null past the end until reset. A fresh instance starts at 0 even with reset
         // false.
         if( reset || (confIt == -1) )
             confIt = 0;
         if( confIt >= configuration.size() )
             return null;
         SingleOpConfig next = (SingleOpConfig) configuration.get( confIt );
         confIt++;
         return next;
    }
    
    /**
     * Platform line separator, used by every toString in this file and its inner classes.
     */
    private static String crlf = System.getProperty("line.separator");
    @Override
    public synchronized String toString() {
        StringBuffer ret = new StringBuffer();
        ret.append( "(PersistAtomConfiguration:" );
        ret.append( crlf );
        ret.append( "nslist: " );
        ret.append( nslist );
        ret.append( crlf );
        
        // This restarts the shared cursor, so a caller iterating getNextConfiguration at the same
        // time loses its position.
        SingleOpConfig curr = getNextConfiguration( true );
        while( curr != null ) {
            ret.append( curr.toString() );
            curr = getNextConfiguration( false );
        }
        ret.append( "PersistAtomConfiguration)" );
        ret.append( crlf );
        return ret.toString(); 
    }
    /**
     * Local Testing Facility - It's enough to check whether something is reported by any of the ctor
     */
    public static void main_( String args[] ) {
        // Only reports whether the constructors accept the file, then prints the parsed
        // configuration.
        if( args.length < 1 ) {
            System.out.println( "Usage: PersistAtomConfiguration <configFile>" );
            return;
        }
        byte[] inDoc = FileHelper.readFile( args[0] );
        try {
            BizProcMessage cfg = new BizProcMessage( inDoc, "xml" );
            Document doc = cfg.getXMLDOMPayload( null );
            Node persist = MyDOM.get1stElementByTagNameNS( doc, "urn:com.sap.b1i.bizprocessor:bfdefinition", "persist" );
            PersistAtomConfiguration testConfig = new PersistAtomConfiguration( persist );
            System.out.println( testConfig.toString() );
        } catch ( BMException ex ) {
            ex.printStackTrace(System.out);
        } catch( BizProcException ex ) { 
            ex.printStackTrace(System.out);
        }
    }    
}
