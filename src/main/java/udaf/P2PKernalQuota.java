/*
 * Implements a Hive aggregate function that folds per-row metric maps into one map of running
 * totals. Each call to iterate reads a few known keys from a row. Type 1 rows add server and peer
 * byte counts under a per-priority key and count p2psign outcomes. Type 2 rows add predeploy
 * counts and count logins. Partial maps from other evaluators are added key by key in merge, and
 * both terminate methods hand back the same shared map.
 */
package udaf;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.hadoop.hive.ql.exec.UDAF;
import org.apache.hadoop.hive.ql.exec.UDAFEvaluator;

public class P2PKernalQuota extends UDAF{

    public static class Evaluator implements UDAFEvaluator{

        /**
         * Holds the totals under keys such as "servbytes_3" or "loginall". iterate and merge both
         * add into it, and it is returned as is.
         */
        private Map<String, Double> result;

        /**
         * Calls init so that result is non-null before the first iterate or merge.
         */
        public Evaluator(){
            init();
        }

        /**
         * Replaces the totals with a fresh empty map, so any earlier sums are dropped.
         */
        public void init(){
            result = new HashMap<String,Double>();
        }

        public boolean iterate(Map<String,Double> datas){
            // Every field starts at 0.0. A row without a "type" key therefore matches neither
            // branch below and changes nothing.
            Double type = 0.0;
            Double priority = 0.0;
            Double servBytes =0.0;
            Double peerBytes =0.0;
            Double p2pSign =0.0;
            Double loginSucc =0.0;
            Double predeploySucc =0.0;
            Double predeployAll =0.0;

            // A null map adds nothing, like a row with no "type" key.
            if(datas == null)
            {
                return true;
            }
            // Keys not listed here are ignored; a listed key that is absent or null keeps 0.0, so
            // its sum still grows by zero.
            for (Entry<String,Double> data:datas.entrySet()) {
                String dataKey =data.getKey();
                Double dataVal =data.getValue();
                // A null value is skipped, so that field keeps its 0.0 default.
                if(dataVal == null)
                {
                    continue;
                }
                if(dataKey.equals("type"))
                {
                    type = dataVal;
                    continue;
                }
                if(dataKey.equals("priority"))
                {
                    priority = dataVal;
                    continue;
                }
                if(dataKey.equals("bytesfromserv"))
                {
                    servBytes = dataVal;
                    continue;
                }
                if(dataKey.equals("bytesfromdc"))
                {
                    peerBytes = dataVal;
                    continue;
                }
                if(dataKey.equals("p2psign"))
                {
                    p2pSign = dataVal;
                    continue;
                }
                if(dataKey.equals("loginsuc"))
                {
                    loginSucc = dataVal;
                    continue;
                }
                if(dataKey.equals("new_predeploy_num"))
                {
                    predeployAll = dataVal;
                    continue;
                }
                if(dataKey.equals("new_finish_predeploy_num"))
                {
                    predeploySucc = dataVal;
                    continue;
                }
            }
            // Only type values of exactly 1.0 or 2.0 change the totals. Any other type is read and
            // then ignored.
            if(type == 1.0)
            {
                // intValue truncates toward zero. A priority of 2.7 gives "2" and keys
                // "servbytes_2" and "peerbytes_2", and 0.9 or -0.5 both land in bucket "0".
                String priorityType = String.valueOf(priority.intValue());
                String key = "servbytes_" + priorityType;
                // The first row for a key stores its value, and later rows add to it. The same
                // pattern repeats for every key below.
                if(result.get(key) == null)
                {
                    result.put(key,servBytes);
                }
                else
                {
                    result.put(key,result.get(key)+servBytes);
                }
                key ="peerbytes_" + priorityType;
                if(result.get(key) == null)
                {
                    result.put(key,peerBytes);
                }
                else
                {
                    result.put(key,result.get(key)+peerBytes);
                }
                // A p2psign value other than 1.0 or 2.0 is counted in neither p2psignsucc nor
                // p2psignfailed.
                if(p2pSign == 1.0)
                {
                    key="p2psignsucc";
                    if(result.get(key) == null)
                    {
                        result.put(key,1.0);
                    }
                    else
                    {
                        result.put(key,result.get(key)+1.0);
                    }
                }
                else if(p2pSign == 2.0)
                {
                    key="p2psignfailed";
                    if(result.get(key) == null)
                    {
                        result.put(key,1.0);
                    }
                    else
                    {
                        result.put(key,result.get(key)+1.0);
                    }
                }
            }
            else if(type == 2.0)
            {
                // Predeploy counts are summed as given, not counted per row.
                String key="predeploysucc";
                if(result.get(key) == null)
                {
                    result.put(key,predeploySucc);
                }
                else
                {
                    result.put(key,result.get(key)+predeploySucc);
                }
                key="predeployall";
                if(result.get(key) == null)
                {
                    result.put(key,predeployAll);
                }
                else
                {
                    result.put(key,result.get(key)+predeployAll);
                }    
                // loginall counts every type 2 row, whatever its loginsuc value. loginsucc counts
                // only rows where loginsuc is 1.0, so loginsucc never exceeds loginall.
                key="loginall";
                if(result.get(key) == null)
                {
                    result.put(key,1.0);
                }
                else
                {
                    result.put(key,result.get(key)+1.0);
                }
                if(loginSucc == 1.0)
                {
                    key="loginsucc";
                    if(result.get(key) == null)
                    {
                        result.put(key,1.0);
                    }
                    else
                    {
                        result.put(key,result.get(key)+1.0);
                    }
                }  
            }
            return true;
        }

        /**
         * An evaluator that stored no keys emits null instead of an empty map.
         */
        public Map<String, Double> terminatePartial(){
            return result.isEmpty() ? null : result;
        }

        /**
         * Adds each incoming value to the same key. For example, {"loginall":3} merged into
         * {"loginall":2,"loginsucc":1} gives loginall 5 and loginsucc 1.
         */
        public boolean merge(Map<String,Double> other){
            if(other != null)
            {
                for ( Entry<String,Double> data:other.entrySet()) {
                    String key =data.getKey();
                    Double val =data.getValue();
                    if(result.get(key) == null)
                    {
                        result.put(key,val);
                    }
                    else
                    {
                        result.put(key,result.get(key)+val);
                    }
                }
                return true;
            }
            else
            {
                // A null partial, as sent by an evaluator with nothing stored, adds nothing.
                return true;
            }
        }

        /**
         * Gives the same map as terminatePartial. A group whose rows matched neither type yields
         * null.
         */
        public Map<String,Double> terminate(){
            return result.isEmpty() ? null : result;
        }
    }

}
