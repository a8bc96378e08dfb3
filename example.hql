CREATE TEMPORARY FUNCTION p2p_kernal_quota AS 'udaf.P2PKernalQuota';

SELECT k, p2p_kernal_quota(m)
FROM (SELECT inline(array(
    struct('a', map('type', 1.0D, 'priority', 2.0D, 'bytesfromserv', 100.0D, 'bytesfromdc', 50.0D, 'p2psign', 1.0D)),
    struct('a', map('type', 2.0D, 'new_predeploy_num', 4.0D, 'new_finish_predeploy_num', 3.0D, 'loginsuc', 1.0D)),
    struct('b', map('type', 3.0D, 'bytesfromserv', 10.0D))
)) AS (k, m)) t
GROUP BY k;
